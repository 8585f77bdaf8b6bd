/*
 * Runs a background loop that plays queued track ids and stops timed tracks, then sleeps 100 ms.
 * Any caller adds ids with enqueue. run takes them from the head in arrival order, but only while
 * GameMidlet.paused is false.
 */
import java.util.Vector;

public final class SoundThread extends Thread {

	private static Vector queue;
	static boolean running = false;
	private static boolean dirty = false;
	private static boolean loopDone = false;
	private static int loopCount = 0;

	// Methods
	public static void enqueue(int id) {
		if (queue == null) {
			queue = new Vector(1, 1);
		}

		if (dirty && loopDone) {
			dirty = false;
		}

		queue.addElement(new Integer(id));
	}
	
	public static void stopTrack(int id) {
		if (id < 0) {
			return;
		}
		
		GameMidlet.stopTrack(id);
	}

	// Interface Methods
	public final void run() {
		while (true) {
			try {
				loopCount++;
				loopDone = false;
				running = true;
				int amt = 0;
				
				// The size is read once per pass, so ids added while the loop drains the queue
				// wait for the next pass.
				if (queue != null) {
					amt = queue.size();
				}
				
				if (GameMidlet.useDuration) {
					final long time = System.currentTimeMillis();
					
					for (int i = 0; i < GameMidlet.trackCount; i++) {
						// Tracks with status 1 are skipped. Setting the end time to -1 makes sure
						// an expired track is handled only once.
						if (GameMidlet.trackTimes[i] > 0 && time >= GameMidlet.trackTimes[i] && GameMidlet.trackStatus[i] != 1) {
							GameMidlet.trackTimes[i] = -1;
							int id = GameMidlet.trackInfo[i][0];
							
							if (GameMidlet.trackStatus[i] == 0) {
								GameMidlet.stopSound(id);
								GameMidlet.trackStatus[i] = 2;
								GameMidlet.onTrackEnd(i);
							}
						}
					}
				}
				
				if (amt > 0 && !GameMidlet.paused) {
					for (int i = 0; i < amt; i++) {
						Integer id = (Integer) queue.elementAt(0);
						GameMidlet.requestTrack(id.intValue());
						queue.removeElementAt(0);
					}
				}

				if (GameMidlet.paused) {
					GameMidlet.pauseSound();
				}
				
				loopDone = true;
				SoundThread.sleep(100);
			}
			catch (Exception e) {

			}
		}
	}
}
