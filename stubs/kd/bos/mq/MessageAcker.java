package kd.bos.mq;

/**
 * Stand-in for the platform: how a consumer settles a message.
 */
public interface MessageAcker {

    void ack(String messageId);

    void discard(String messageId);
}
