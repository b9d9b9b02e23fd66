package se.nordevo.keysip.app;

/**
 * @brief Handler for audio device events, such as ringer mode and media volume.
 */
public interface AudioDeviceEvent {
}
