package app.background;

import org.joda.time.DateTime;

/**
 * A unit of traffic. serialize() yields its text form, and isConfirm/getId let confirmations be
 * matched against ids.
 */
public interface Packet {

    /**
     *
     * @param includeId Should we serialize unique sequence id optional with packet
     * @return string representation of packet
     */
    String serialize(boolean includeId);

    /**
     *
     * @return moment of packet message
     */
    DateTime getTimestamp();

    /**
     *
     * @param timestamp Moment of packet message
     */
    void setTimestamp(DateTime timestamp);

    /**
     *
     * @return True if packet is not a confirm or session command and has a positive id
     */
    boolean isRoutable();

    /**
     *
     * @return True if command type belongs to the file, sound or keep-alive group
     */
    boolean isPriority();

    /**
     *
     * @return True if packet represents connection confirm packet
     */
    boolean isConfirm();

    /**
     *
     * @return Packet sequence id
     */
    long getId();
}
