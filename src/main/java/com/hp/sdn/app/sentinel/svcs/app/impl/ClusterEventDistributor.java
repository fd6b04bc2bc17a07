/*
 * Connects the local message bus to cluster-wide publish/subscribe. The constructor registers the
 * Envelope serializer, enables global ordering for Envelope and subscribes a
 * ClusterEventSubscriber, so inbound traffic starts flowing as soon as the object exists. publish
 * wraps a typed event in an Envelope. On receipt, the subscriber unwraps the payload, tags it with
 * the sending node and posts it on the local dispatcher. close undoes the serializer registration
 * and the subscription.
 */
package com.hp.sdn.app.sentinel.svcs.app.impl;

import com.hp.sdn.app.sentinel.msg.Envelope;
import com.hp.sdn.app.sentinel.msg.Message;
import com.hp.sdn.app.sentinel.msg.MessageDispatcher;
import com.hp.sdn.app.sentinel.msg.NodeAware;
import com.hp.sdn.app.sentinel.msg.PortableTypedEvent;
import com.hp.util.dcord.CoordinationService;
import com.hp.util.dcord.MessageEvent;
import com.hp.util.dcord.Node;
import com.hp.util.dcord.PublishSubscribeService;
import com.hp.util.dcord.Subscriber;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterEventDistributor {
			
	private static final Logger LOG = LoggerFactory.getLogger(ClusterEventDistributor.class.getName());
	
	private final CoordinationService cordSvc;
	private final PublishSubscribeService pubSubSvc;
	private final ClusterEventSubscriber subscriber;
	
	
	ClusterEventDistributor(CoordinationService cordSvc, MessageDispatcher localEventBus){
		this.cordSvc = cordSvc;
		this.pubSubSvc = cordSvc.getPublishSubscribeService();
		
		//the serializer is registered on the coordination service, publishing/subscribing goes through pubSubSvc
		this.cordSvc.registerSerializer(Envelope.ENVELOPE_SERIALIZER, Envelope.class);
		this.subscriber = new ClusterEventSubscriber(localEventBus);
		// Ordering is switched on before subscribing, so the first envelope delivered to this
		// subscriber is already covered by it.
		pubSubSvc.enableGlobalOrdering(Envelope.class);
		pubSubSvc.subscribe(this.subscriber, Envelope.class);
		
	}
	
	void close(){
		cordSvc.unregisterSerializer(Envelope.class);
		pubSubSvc.unsubscribe(this.subscriber);
	}
		
	void publish(PortableTypedEvent<?, ?> evt){		
		pubSubSvc.publish(Envelope.wrap(evt));
	}
		
	
	
	
	
	
	
	static class ClusterEventSubscriber implements Subscriber<Envelope> {

		private final MessageDispatcher localBus;
		public ClusterEventSubscriber(MessageDispatcher localBus){
			this.localBus = localBus;
		}
		
		@Override
		public void onMessage(MessageEvent<Envelope> messageEvent) {
			Envelope envelope = messageEvent.getMessage();
			Node node = messageEvent.getSource();
			LOG.info("Received Cluster Event {}", envelope);
			Message msg = envelope.getPayload();
			((NodeAware)msg).setNode(node); //Decorate with source node
			this.localBus.post(msg);
		}

	}	
}
