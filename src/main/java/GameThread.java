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

		if (dirty == true && loopDone == true) {
			dirty = false;
		}

		queue.addElement(new Integer(key));
	}
	
	public static void dispatchKey(int key) {
		if (key < 0) {
			return;
		}
		
		HG.stopTrack(key);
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
				
				if (HG.trackingEnabled) {
					final long time = System.currentTimeMillis();
					
					for (int i = 0; i < HG.trackCount; i++) {
						if (HG.trackTimes[i] > 0 && time >= HG.trackTimes[i] && HG.trackStatus[i] != 1) {
							HG.trackTimes[i] = -1;
							int key = HG.trackState[i][0];
							
							if (HG.trackStatus[i] == 0) {
								HG.stopOrPauseTrack(key);
								HG.trackStatus[i] = 2;
								HG.trackFinished(i);
							}
						}
					}
				}
				
				if (amt > 0 && HG.paused != true) {
					for (int i = 0; i < amt; i++) {
						Integer key = (Integer) queue.elementAt(0);
						HG.requestTrack(key.intValue());
						queue.removeElementAt(0);
						key = null;
					}
				}

				if (HG.paused == true) {
					HG.pauseTracks();
				}
				
				loopDone = true;
				GameThread.sleep(100);
			}
			catch (Exception e) {

			}
		}
	}
}
