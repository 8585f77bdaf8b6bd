/*
 * Holds frame sequences loaded once from a stream and plays them as per-instance animations. A
 * sequence has a step direction, a frame duration and two packed ints per frame, tile with
 * attributes then y and x offsets; each instance keeps its own frame position and timer, advanced
 * 100 units per call and drawn through GameMidlet.drawSprite.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SpriteAnimation {
	/**
	 * Skips by the leading length when already loaded. Three table slots per sequence: signed
	 * direction, own index, frame duration. Option bit 0 gives each frame its own tile; bit 1 adds
	 * offsets scaled to 75%, so 8 becomes 6 and -5 becomes -3.
	 */
	public static void load(DataInputStream in) throws IOException {
		int size = in.readShort();
		if (frameTable == null) {
			int count, sequence;
			frameTable = new int[(count = in.readShort()) * 3];
			frameData = new int[count][];

			for (int index = 0; index < frameTable.length; index += 3) {
				frameTable[index] = in.readByte();
				frameTable[index + 1] = sequence = index / 3;
				frameTable[index + 2] = in.readShort();

				int frameCount = in.readByte();
				frameData[sequence] = new int[frameCount << 1];

				int options = in.readByte();
				boolean perFrameTile = (options & 1) == 1;
				boolean hasOffsets = (options & 2) == 2;
				int tile = -1;

				if (!perFrameTile) {
					tile = in.readShort();
				}
				int length = frameCount << 1;
				for (int frame = 0; frame < length; frame += 2) {
					int frameTile = tile;

					if (perFrameTile) {
						frameTile = in.readShort();
					}
					int attrLow = in.readByte();
					int attrHigh = in.readByte();

					int offsetX = 0;
					int offsetY = 0;

					if (hasOffsets) {
						offsetX = (in.readByte() * 75) / 100;
						offsetY = (in.readByte() * 75) / 100;
					}
					// high half: sprite tile, low half: frame attributes
					frameData[sequence][frame] = (short) frameTile << 16 & 0xffff0000 | (short) (attrLow | (attrHigh << 4)) & 0xffff;
					// high half: y offset, low half: x offset
					frameData[sequence][frame + 1] = (short) offsetY << 16 & 0xffff0000 | (short) offsetX & 0xffff;
				}
			}
		} else {
			in.skipBytes(size);
		}
	}

	/**
	 * Ors the bit into the needed flags of every tile the sequence draws, skipping blank negative
	 * tiles.
	 */
	public static void markFlags(int sequence, int bit) {
		if (sequence >= 0) {
			for (int frame = 0; frame < frameData[sequence].length; frame += 2) {
				short tile;
				if ((tile = (short) (frameData[sequence][frame] >> 16)) >= 0) {
					GameMidlet.setRequiredFrames(tile, GameMidlet.spriteData[tile * 15 + 13] | (1 << bit));
				}
			}
		}
	}

	/**
	 * A negative sequence means no animation and yields null.
	 */
	public static SpriteAnimation create(int sequence) {
		if (sequence < 0) {
			return null;
		}
		SpriteAnimation animation;
		(animation = new SpriteAnimation()).sequenceIndex = sequence;
		animation.tableOffset = sequence * 3;
		animation.mode = 0;
		animation.reset();

		return animation;
	}

	public static SpriteAnimation createWithMode(int sequence, int mode) {
		if (sequence < 0) {
			return null;
		}
		SpriteAnimation animation;
		(animation = new SpriteAnimation()).sequenceIndex = sequence;
		animation.tableOffset = sequence * 3;
		animation.mode = mode;
		animation.reset();

		return animation;
	}
	
	private static int[][] frameData;

	private static int[] frameTable;

	private int direction;
	private int frameIndex;
	private int frameTimer;
	private int mode;

	private int sequenceIndex;
	private int tableOffset;
	private int flags;

	private SpriteAnimation() {}

	/**
	 * A negative direction plays backward from the last frame pair; direction 0 never moves.
	 */
	public final void reset() {
		if (frameTable[tableOffset] < 0) {
			frameIndex = frameData[sequenceIndex].length - 2;
		} else {
			frameIndex = 0;
		}
		frameTimer = frameTable[tableOffset + 2];
		direction = frameTable[tableOffset];
		flags = 0;
	}

	/**
	 * The next pass then holds its final frame instead of looping; reset clears this.
	 */
	public final void requestStop(int flag) {
		flags |= 1;
	}

	private boolean isStopRequested(int flag) {
		if ((flags & 1) == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true only when a pass wraps and restarts; duration 200 steps one frame every two
	 * calls. With a stop requested the frame steps back, direction becomes 0 and the timer becomes
	 * Integer.MAX_VALUE, freezing it.
	 */
	public final boolean advance() {
		frameTimer -= 100;

		if (frameTimer <= 0) {
			frameTimer = frameTable[tableOffset + 2];

			if (direction < 0) {
				if ((frameIndex -= 2) < 0) {
					if (isStopRequested(1)) {
						frameIndex += 2;
						direction = 0;
						frameTimer = Integer.MAX_VALUE;

						return false;
					}
					reset();

					return true;
				}
			} else if (direction > 0) {
				if ((frameIndex += 2) >= frameData[sequenceIndex].length) {
					if (isStopRequested(1)) {
						frameIndex -= 2;
						direction = 0;
						frameTimer = Integer.MAX_VALUE;
						
						return false;
					}
					reset();
					
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Negative tiles are blank frames.
	 */
	public final void draw(Graphics g, int x, int y) {
		short tile;

		if ((tile = (short) (frameData[sequenceIndex][frameIndex] >> 16)) >= 0) {
			short attributes = (short) frameData[sequenceIndex][frameIndex];
			GameMidlet.drawSprite(g, x + (short) frameData[sequenceIndex][frameIndex + 1], y + (short) (frameData[sequenceIndex][frameIndex + 1] >> 16), tile, mode, attributes);
		}
	}

	public final int getStartTile() {
		return (short) (frameData[sequenceIndex][0] >> 16);
	}

	/**
	 * One pass: duration 200 over 5 frames gives 1000, matching Actor's countdown of 100 per tick.
	 */
	public final int getDuration() {
		return frameTable[tableOffset + 2] * (frameData[sequenceIndex].length >> 1);
	}
}
