package kd.bos.mq;

/**
 * Stand-in for the platform: the interface of a message-queue consumer.
 */
public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
