import java.util.Vector;

public final class GameThread extends Thread {

	private static Vector queue;
	static boolean running = false;
	private static boolean dirty = false;
	private static boolean loopDone = false;
	private static int loopCount = 0;

	// Methods
	public static void enqueue(int key) {
		if (queue == null) {
			queue = new Vector(1, 1);
		}

		if (dirty && loopDone) {
			dirty = false;
		}

		queue.addElement(new Integer(key));
	}
	
	public static void dispatchKey(int key) {
		if (key < 0) {
			return;
		}
		
		GameMidlet.stopTrack(key);
	}

	// Interface Methods
	public final void run() {
		while (true) {
			try {
				loopCount++;
				loopDone = false;
				running = true;
				int amt = 0;
				
				if (queue != null) {
					amt = queue.size();
				}
				
				if (GameMidlet.useDuration) {
					final long time = System.currentTimeMillis();
					
					for (int i = 0; i < GameMidlet.trackCount; i++) {
						if (GameMidlet.trackTimes[i] > 0 && time >= GameMidlet.trackTimes[i] && GameMidlet.trackStatus[i] != 1) {
							GameMidlet.trackTimes[i] = -1;
							int key = GameMidlet.trackInfo[i][0];
							
							if (GameMidlet.trackStatus[i] == 0) {
								GameMidlet.stopSound(key);
								GameMidlet.trackStatus[i] = 2;
								GameMidlet.onTrackEnd(i);
							}
						}
					}
				}
				
				if (amt > 0 && !GameMidlet.paused) {
					for (int i = 0; i < amt; i++) {
						Integer key = (Integer) queue.elementAt(0);
						GameMidlet.requestTrack(key.intValue());
						queue.removeElementAt(0);
					}
				}

				if (GameMidlet.paused) {
					GameMidlet.pauseSound();
				}
				
				loopDone = true;
				GameThread.sleep(100);
			}
			catch (Exception e) {

			}
		}
	}
}
