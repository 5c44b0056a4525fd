import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music tracks and sound effects, each an MMAPI player of the resource "/sound" + id + ".wav". A
 * phone that can't play one (no sound device, no such file) leaves it silent and the game goes on.
 */
public class Audio {

  // Track 0 is the menu music; 15 and 16 are the confirm and move effects.
  static final int[] sounds = {0, 15, 16};

  /**
   * Indexed by sound id, not by position in sounds, so its length must exceed the largest id
   * listed there.
   */
  private final Player[] players = new Player[17];
  private Player music;
  private boolean musicEnabled = true;
  private boolean soundEnabled = true;

  /** The start-up script's audio step: creates and prefetches every player. */
  public void update() {
    for (int i = 0; i < sounds.length; i++) {
      int id = sounds[i];
      // Only missing players are made, so a player that failed stays null and is tried again on
      // the next call.
      if (players[id] == null) {
        try {
          InputStream in = getClass().getResourceAsStream("/sound" + id + ".wav");
          players[id] = Manager.createPlayer(in, "audio/x-wav");
          players[id].prefetch();
        } catch (Throwable e) {
          // A null player is how play and play(id) know to stay silent.
          players[id] = null;
        }
      }
    }
  }

  /** Plays music track, count times, or for ever with count -1. */
  public void play(int track, int count) {
    // Stopping first means at most one music player runs at a time.
    stop();
    if (!musicEnabled || players[track] == null) {
      return;
    }
    music = players[track];
    try {
      music.setLoopCount(count);
      music.start();
    } catch (Throwable e) {
      music = null;
    }
  }

  /** Plays sound effect id once. */
  public void play(int id) {
    if (!soundEnabled || players[id] == null) {
      return;
    }
    try {
      // Stop and rewind so an effect that is still sounding starts again from its beginning.
      players[id].stop();
      players[id].setMediaTime(0);
      players[id].start();
    } catch (Throwable e) {
      // Effects that can't play are left out.
    }
  }

  public void stop() {
    if (music != null) {
      try {
        music.stop();
      } catch (Throwable e) {
        // A player that can't stop is stopped already.
      }
      // Cleared even when stop throws, so stop never retries the same player.
      music = null;
    }
  }

  public void setMusicEnabled(boolean on) {
    musicEnabled = on;
    if (!on) {
      stop();
    }
  }

  public void setSoundEnabled(boolean on) {
    soundEnabled = on;
  }
}
