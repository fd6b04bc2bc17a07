/*
 * Declares a JsonCodec for SmtpAccount and adds no members of its own.
 */
package com.hp.sdn.app.sentinel.json.codec;

import com.hp.sdn.app.sentinel.model.SmtpAccount;
import com.hp.util.json.JsonCodec;

public class SmtpAccountsCodec implements JsonCodec<SmtpAccount> {
}
