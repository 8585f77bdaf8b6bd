/*
 * Interprets compiled byte scripts that drive the camera, dialog, actors and player during
 * scripted sequences. load fills a static table of byte arrays once. start creates a runner for
 * one table entry and adds it to a shared running list; tickAll then steps each runner through
 * execute, which decodes opcodes with readByte, readShort and readMedium until the script blocks
 * or its code ends. A blocked runner keeps its opcode in currentOp and records what it waits for
 * in waitType, and signal and resumeWaiting store the matching value so a later tick can continue.
 * prepare walks the same byte format without running it, so its operand sizes must match those
 * execute reads.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;

/**
 * One instance per running script; the static members hold the loaded script table and the list of
 * live instances that tickAll, signal, resumeWaiting and stopScript scan in order.
 */
public final class ScriptRunner {
  /* static */

  /**
  * Initial capacity of the list of running scripts.
  */
  private static final int MAX_RUNNING = 5;

  /**
   * Runners in start order; signal and stopScript act on the first match in this order, so an
   * earlier runner wins when several wait on the same signal or share an ID.
   */
  private static Vector running = new Vector(MAX_RUNNING);

  /**
  * Scripts in pre-parsed format for quick access.
  */
  private static byte[][] scripts;

  /* members */

  /**
  * ID of the script to run
  */
  private int scriptId;

  /**
  * Current execution position
  */
  private int pc;

  /**
  * Instruction to execute (0 when the next one must be fetched)
  */
  private int currentOp;

  /**
  * Compiled instructions
  */
  private byte[] code;

  /**
  * Signal the script is waiting for, or -1
  */
  private int waitType;

  /**
  * Last signal received while waiting
  */
  private int pendingSignal;

  /**
  * Index of the awaited object, or remaining wait time
  */
  private int waitTarget;

  /**
  * Set while the script isn't terminated
  */
  private boolean alive;

  /**
  * Sprites associated with this script
  */
  private Vector objects = new Vector(20);

  /**
  * Sprite whose signal is awaited
  */
  private Entity target;

  /* public methods */

  /**
  * Loads the parsed scripts data from a low-level data input stream.
  */
  static void load(DataInputStream in) throws IOException {
    // Stream layout: script count, a size used to skip the data when already loaded, group count,
    // then per group a one-byte script count followed by length-prefixed script bodies.
    short scriptCount = in.readShort();
    int dataSize = in.readUnsignedShort();

    // Only the first call builds the table; later calls must still consume the same bytes so the
    // stream stays aligned for whatever the caller reads next.
    if (scripts == null) {
      scripts = new byte[scriptCount][];

      short groupCount = in.readShort();
      // n counts scripts across all groups, so script IDs are global positions; for example,
      // groups of 2 and 3 give IDs 0-1 and 2-4. The total must not exceed scriptCount, or the
      // array store throws.
      for (int i = 0, n = 0; i < groupCount; i++) {
        byte groupSize = in.readByte();
        for (int j = 0; j < groupSize; j++) {
          short length = in.readShort();
          byte[] s = scripts[n++] = new byte[length];
          in.readFully(s, 0, length);
        }
      }
    } else {
      // Assumes dataSize equals the byte length of everything the branch above reads after it.
      in.skipBytes(dataSize);
    }
  }

  /**
  * Starts executing a script.
  * 
  * @param scriptId ID of the script
  * @param firstFrame <code>true</code> to execute the script immediately after its creation
  */
  public static void start(int scriptId, boolean firstFrame) {
    // The constructor binds the script body, so scripts must already be loaded and scriptId must
    // be within range.
    ScriptRunner s = new ScriptRunner(scriptId);

    // Registered before the optional first run; if that run finishes, the runner is removed again
    // below.
    running.addElement(s);

    // add reference to objects that can be associated with the script
    s.objects.addElement(GameScreen.player);
    // The player is always object index 0, which stopScript relies on by starting its reset at 1.
    // The enemy takes index 1 only when these conditions hold, so the object indices in the
    // script's operands shift by one otherwise; the held minion shifts them in the same way.
    if (GameScreen.enemy != null && GameScreen.enemy.alerted && GameScreen.gameMode != 3) {
      s.objects.addElement(GameScreen.enemy);
    }

    // a held Minion is associated to the script too
    Minion m = GameScreen.player.getHeld();
    if (m != null) {
      s.objects.addElement(m);
    }

    // start executing the script
    s.alive = true;
    // Without firstFrame, the script's first ops run on the next tickAll pass.
    if (firstFrame) {
      s.execute();
      // A script with no blocking op completes entirely inside execute, so it is dropped here
      // instead of waiting for tickAll.
      if (!s.alive) {
        running.removeElement(s);
      }
    }
  }

  /**
  * Executes all currently running scripts.
  */
  public static void tickAll() {
    ScriptRunner s;
    // count is fixed for the pass, so runners that start appends during the pass run on the next
    // pass unless a removal refreshes count first.
    int count = running.size();
    for (int i = 0; i < count; i++) {
      s = (ScriptRunner) running.elementAt(i);
      // Each call runs the script until it blocks or ends.
      s.execute();

      // remove stopped scripts
      if (!s.alive) {
        // removeElement shifts later runners down one slot, hence the refreshed count and the step
        // back. With three runners where the first ends, the former index 1 moves to 0 and still
        // runs in this pass.
        running.removeElement(s);
        count = running.size();
        i--;
      }
    }
  }

  /**
  * Sends a signal to the first script waiting for the signal ID.
  * 
  * @param signalId ID of the signal
  * @param sprite Reference to the sprite related to the signal (can be <code>null</code>)
  */
  public static void signal(int signalId, Entity sprite) {
    ScriptRunner s;
    int size = running.size();

    for (int i = 0; i < size; i++) {
      s = (ScriptRunner) running.elementAt(i);
      // A null sprite matches any runner waiting on this ID; otherwise the awaited target must be
      // this exact sprite, the one WAIT_OBJECT or WAIT_ACTOR recorded.
      if (s.waitType == signalId && (sprite == null || s.target == sprite)) {
        // Only pendingSignal is set; the waiting op clears its wait on the runner's next execute,
        // when it finds pendingSignal equal to waitType.
        s.pendingSignal = signalId;
        // Returning here delivers the signal to one runner at most.
        return;
      }
    }
  }

  /**
  * Copies the pending signal into the wait state of scripts whose awaited object is the given sprite.
  * 
  * @param sprite Sprite that resumed execution
  */
  public static void resumeWaiting(Entity sprite) {
    ScriptRunner s;
    int size = running.size();

    for (int i = 0; i < size; i++) {
      s = (ScriptRunner) running.elementAt(i);

      // waitTarget is read as an index into this runner's own objects list; the bounds check skips
      // -1 and any out-of-range value.
      int targetIndex = s.waitTarget;
      // On a match, waitType takes pendingSignal's value; if signal already stored the awaited ID,
      // this leaves waitType unchanged and the wait ends on the next execute.
      if (targetIndex < s.objects.size() && targetIndex >= 0 && s.objects.elementAt(targetIndex) == sprite) {
        // awake the associated script
        s.waitType = s.pendingSignal;
      }
    }
  }

  /**
  * Forces the termination of the script corresponding to the specified ID.
  * 
  * @param scriptId ID of the script to end
  */
  public static void stopScript(int scriptId) {
    int size = running.size();

    // Only the first runner with this ID is stopped.
    for (int i = 0; i < size; i++) {
      ScriptRunner s = (ScriptRunner) running.elementAt(i);
      if (s.scriptId == scriptId) {
        // Index 0 holds the player, so the reset loop starts at 1; enemies are respawned through
        // spawn and every other associated sprite is deactivated.
        int count = s.objects.size();

        // reset all sprites and actors associated with the script
        for (int j = 1; j < count; j++) {
          Entity sprite = (Entity) s.objects.elementAt(j);

          if (sprite instanceof Enemy) {
            ((Enemy) sprite).spawn(256, 180);
          } else {
            sprite.active = false;
          }
        }

        // reset message, player queue & choices
        GameScreen.messageActive = false;
        // Unlike a normal finish, world.onScriptEnd is not called for a stopped script.
        GameScreen.player.clearQueue();
        GameScreen.hideChoices();

        // Removing by index works because the method returns right away, so the loop never walks
        // over shifted entries.
        running.removeElementAt(i);
        return;
      }
    }
  }

  /**
  * Scans a script and preloads the resources its operations need.
  * 
  * @param scriptId ID of the script to pre-parse
  */
  public static void prepare(int scriptId) {
    // A negative ID means there is no script to prepare.
    if (scriptId < 0) return;

    byte[] code = scripts[scriptId];

    // parse script
    for (int pc = 0; pc < code.length; ) {
      // Each case advances pc past exactly the operand bytes execute reads for that opcode; a
      // wrong count would make the scan treat operand bytes as opcodes.
      switch (code[pc++]) {
        // 2-byte argument operations
        case 5: // PAN_CAM
        case 6: // FOCUS_CAM_3
        case 7: // FOCUS_CAM_1
        case 11: // FOCUS_ACTOR
        case 49: // WAIT_OBJECT
        case 50: // WAIT_ACTOR
        case 51: // UPDATE_CHOICES
        case 66: // SET_FLAGS
        case 75: // RENDER_SP
        case 76: // AFFECT_SP
        case 96: // PLAYER_ENTER
        case 98: // PLAYER_PHASE
          // Two bytes, such as PAN_CAM's object index and wait flag, or one 16-bit value.
          pc += 2;
          continue;

        // 8-bit argument operations
        case 8: // STUN
        case 10: // SET_STATE
        case 13: // SET_LOCKED
        case 14: // GROUP_CONTROL
        case 39: // SHOW_ADVICE
        case 48: // WAIT_CUSTOM
        case 70: // KILL_ACTOR
        case 71: // REMOVE_ACTOR
        case 72: // HIDE_ACTOR
        case 78: // TAKE_CONTROL
        case 83: // TRIG_ACTOR
        case 97: // UNLOCK_SLOT
        case 99: // WAIT_EVENT
          pc++;
          continue;

        // event trigger definition
        case 9: // SET_TRIGGER
          // The first operand is the trigger ID execute passes to world.setTrigger, followed by
          // two 16-bit delays, five bytes in all.
          GameObject.setCellFlag(code[pc]);
          pc += 5;
          continue;

        case 12: // SHAKE
          // Preloaded without looking at the single operand byte.
          GameMidlet.setRequiredFrames(120, 1);
          pc++;
          continue;

        // 3-byte argument operations
        case 16: // CREATE_OBJECT
        case 22: // skipped operation
        case 35: // SHOW_VCARD
        case 64: // SET_SPEED
        case 65: // SET_ANGLE
        case 73: // MOVE_ACTOR
          pc += 3;
          continue;

        // actor trigger definition
        case 17: // CREATE_ACTOR
        case 21: // CREATE_ACTOR_AT
        {
          // Skips the first three bytes (edge bit or parent index, then angle); the fourth is the
          // object index execute passes as GameObject.create's first argument, and one depth byte
          // follows.
          pc += 3;
          byte cell = code[pc];
          pc += 2;
          GameObject.setCellFlag(cell);
          continue;
        }

        case 18: // SPAWN_ACTORS
        {
          // Six bytes: type, formation, edge bit, a 16-bit value and one final byte; only the type
          // needs setup.
          byte type = code[pc];
          pc += 6;
          GameScreen.setupType(type);
          continue;
        }

        case 19: // DUPLICATE_ACTOR
        {
          // Type byte, then the source sprite index.
          byte type = code[pc];
          pc += 2;
          Actor.setupType(type);
          continue;
        }

        // trigger condition
        case 20: // ACTOR_EFFECT
        {
          // The first of four bytes is the effect ID execute passes to GameObject.spawn.
          byte cell = code[pc];
          pc += 4;
          GameObject.setCellFlag(cell);
          continue;
        }

        case 32: // SHOW_MESSAGE
        {
          // preload sprite graphics
          int id = (code[pc] & 255) << 8 | code[pc + 1] & 255;
          // The first two operand bytes are decoded unsigned here, while execute reads them with
          // the signed readShort; both agree up to 32767. For example, bytes 0x00 0x2A give 42,
          // which requires frames 42 and 43 and the frame at spriteData[639] plus 198.
          GameMidlet.setRequiredFrames(id, 1);
          GameMidlet.setRequiredFrames(id + 1, 1);
          GameMidlet.setRequiredFrames(GameMidlet.spriteData[id * 15 + 9] + 198, 1);
          // Six bytes: portrait (2), text ID (3), side (1).
          pc += 6;
          continue;
        }

        // 4-byte argument operations
        case 33: // SHOW_CHOICES
        // For SHOW_CHOICES, a 24-bit ID and one byte; the others take two index bytes and a 16-bit
        // value.
        case 68: // ATTACH_OBJECT_SP
        case 69: // ATTACH_ACTOR_SP
        case 74: // ON_EVENT
        case 80: // ATTACH_ACTOR_ACT
        case 81: // ATTACH_ACTOR_ACTOR
          pc += 4;
          continue;

        case 36: // PREPARE_ICON
          // Frame 212 is required whatever the operands are; the two bytes are the icon index and
          // flag.
          GameMidlet.setRequiredFrames(212, 1);
          pc += 2;
          continue;

        // A 24-bit value, one byte, then a 16-bit value.
        case 41: // TIMED_CHOICES_FLG_A
        case 42: // TIMED_CHOICES_FLG_B
        case 77: // ATTACH_OBJECT_OFF
          pc += 6;
          continue;

        case 67: // SET_MOTION
        // One index byte and two 16-bit values.
        case 82: // MOVE_ACTOR_TO
          pc += 5;
          continue;

        case 112: // STORE_MINION
          // The same minion type byte execute reads, followed by a 16-bit speed.
          GameScreen.setupType(code[pc]);
          pc += 3;
          continue;

        // Opcodes with no operands, and any unlisted byte, advance only past the opcode.
        default:
          continue;
      }
    }
  }

  /* private methods */

  /**
  * Class constructor.
  * 
  * @param scriptId ID of the script to start
  */
  private ScriptRunner(int scriptId) {
    this.scriptId = scriptId;
    // code is the shared table entry; the runner only reads it.
    code = scripts[scriptId];
    pc = 0;
    currentOp = 0;
    // -1 in waitType means not waiting, which makes the next blocking op read its operands.
    waitType = -1;
    pendingSignal = waitTarget = -1;
    // objects starts empty; start fills it, with the player first.
    objects = new Vector();
  }

  /**
  * Executes the next operations in the script.
  */
  private void execute() {
    // exit is set only by an op that must wait, and finished only by reaching the end of code;
    // updateOp stays true unless the current op must resume later.
    boolean exit = false;
    boolean updateOp = true;
    boolean finished = false;

    // Ops run back to back within one call, so a run of non-blocking ops all executes in the same
    // tick.
    do {
      // fetch next operation
      if (currentOp == 0) {

        // Checked only between ops; a blocked op keeps currentOp nonzero and skips this fetch.
        if (pc >= code.length) {
          finished = true;
          // Leaves the do-while, not just a switch, and goes straight to disposal.
          break;
        }

        // readByte is signed, so opcode bytes 0x80 and above come back negative and run as no-ops
        // through default.
        currentOp = readByte();
      }

      switch (currentOp) {
        // camera movement
        case 1: // PAN_UP
          GameScreen.world.setState(2);
        break;

        case 2: // PAN_DOWN
          GameScreen.world.setState(3);
        break;

        case 3: // PAN_LEFT
          GameScreen.world.setState(4);
        break;

        case 4: // PAN_RIGHT
          GameScreen.world.setState(5);
        break;

        case 5: { // PAN_CAM
          int objectId = readByte();
          boolean waitEnd = readByte() == 1;
          // A byte of 0xFF reads as -1 and clears the camera target; the break below leaves only
          // the switch.
          if (objectId == -1) {
            GameScreen.setCameraTarget(null, waitEnd);
            break;
          }
          // Other values index this runner's objects; for example, 0 focuses the player.
          GameScreen.setCameraTarget((Entity) objects.elementAt(objectId), waitEnd);
        }
        break;

        case 6: { // FOCUS_CAM_3
          int x = readShort();
          GameScreen.world.setScrollSpeed(x);
        }
        break;

        case 7: { // FOCUS_CAM_1
          int p = readShort();
          GameScreen.world.setScrollTarget(p);
        }
        break;

        case 8: { // STUN
          int duration = readByte();
          // A nonzero duration also sets player flag 512 and vibrates for 1000 ms when option 1 is
          // on; zero clears that flag.
          GameScreen.player.stunTimer = duration;
          if (duration != 0) {
            GameScreen.player.addFlags(512);
            if (GameMidlet.isOptionOn(1)) {
              Display.getDisplay(GameScreen.midlet).vibrate(1000);
            }
            break;
          }
          GameScreen.player.removeFlags(512);
        }
        break;

        case 9: { // SET_TRIGGER
          int triggerId = readByte();
          // Operand order is trigger ID, maxDelay, then minDelay, matching the five bytes prepare
          // skips.
          int maxDelay = readShort();
          int minDelay = readShort();
          GameScreen.world.setTrigger(triggerId, maxDelay, minDelay);
        }
        break;

        case 10: { // SET_STATE
          int state = readByte();
          GameScreen.world.setState(state);
        }
        break;

        case 11: { // FOCUS_ACTOR
          int objectId = readByte();
          boolean waitEnd = readByte() == 1;
          // Unlike PAN_CAM, the index refers to world.sprites, not this runner's objects, and -1
          // is not special.
          GameScreen.setCameraTarget((Entity) GameScreen.world.sprites.elementAt(objectId), waitEnd);
        }
        break;

        case 12: { // SHAKE
          boolean shake = readByte() == 1;
          GameScreen.world.setLetterbox(shake);
        }
        break;

        case 13: { // SET_LOCKED
          boolean locked = readByte() == 1;
          GameScreen.world.startScroll(locked);
        }
        break;

        case 14: { // GROUP_CONTROL
          // The same byte selects the group to stop and the track to play.
          int track = readByte();
          GameMidlet.stopGroup(track);
          GameMidlet.playTrack(track);
        }
        break;

        case 15: // RESET_TRACKS
          GameMidlet.stopAllTracks();
        break;

        // objects

        case 16: { // CREATE_OBJECT
          // The operand is a bit number; for example, 2 gives edge mask 4.
          int edgeMask = 1 << readByte();
          int angle = readShort();
          GameScreen.enemy.spawn(edgeMask, angle);
          // The enemy is appended, so its index equals the size of objects before this op.
          objects.addElement(GameScreen.enemy);
        }
        break;

        case 17: { // CREATE_ACTOR
          int edgeMask = 1 << readByte();
          int angle = readShort();
          // Java evaluates arguments left to right, so the object index byte is read before the
          // depth byte, matching prepare.
          GameObject obj = GameObject.create(readByte(), edgeMask, angle, readByte());
          objects.addElement(obj);
        }
        break;

        case 18: { // SPAWN_ACTORS
          int type = readByte();
          int formation = readByte();
          // Argument reads run left to right: the edge bit (third byte), the 16-bit value, then
          // the last byte; reordering the parameters would change which bytes feed which.
          Sprite enemy = Sprite.spawn(1 << readByte(), type, readShort(), formation, readByte());
          objects.addElement(enemy);
        }
        break;

        case 19: { // DUPLICATE_ACTOR
          int type = readByte();
          int sourceIndex = readByte();
          // The source index refers to world.sprites and must hold an Actor.
          objects.addElement(Actor.spawnClone(type, (Actor) GameScreen.world.sprites.elementAt(sourceIndex)));
        }
        break;

        case 20: { // ACTOR_EFFECT
          int effectId = readByte();
          int character = readByte();
          int param = readByte();
          boolean forced = readByte() == 1;

          Actor actorRef = (Actor) GameScreen.world.sprites.elementAt(character);

          // create an object at the actor's position
          GameObject act = GameObject.spawn(actorRef.posX, actorRef.posY, effectId, null, 180, 1, 0, -1,
            param, null, true, null);
          // Only a forced effect gets an object index, so the indices of later appends depend on
          // this flag.
          if (forced) {
            objects.addElement(act);
          }
        }
        break;

        case 21: { // CREATE_ACTOR_AT
          int entity = readByte();
          int angle = readShort();
          int index = readByte();
          int depth = readByte();

          // create a new object at the position of an associated sprite
          Entity parent = (Entity) objects.elementAt(entity);

          // Created with edge mask 0; its position is then copied from the parent.
          GameObject child = GameObject.create(index, 0, angle, depth);
          child.posX = parent.posX;
          child.posY = parent.posY;

          objects.addElement(child);
        }
        break;

        case 22: // skipped operation
          // Operands are consumed and discarded so pc stays aligned.
          readByte();
          readShort();
        break;

        // dialog

        case 32: // SHOW_MESSAGE
          // Operands are read only when not already waiting; on later ticks pc already sits past
          // them and currentOp still holds this op. The message display must signal 6.
          if (waitType == -1) {
            int portrait = readShort();
            int textId = readMedium();
            int portraitSide = readByte();
            waitType = 6;

            GameScreen.showMessage(portrait, textId, portraitSide);
          }
          // On the first pass pendingSignal is normally -1, so the op blocks; after signal(6, ...)
          // the next tick resets both fields and moves on.
          if (pendingSignal == waitType) {
            waitType = -1;
            pendingSignal = -1;
          } else {
            // Keeping currentOp makes the next execute resume this op instead of fetching a new
            // one.
            updateOp = false;
            exit = true;
          }
        break;

        case 33: // SHOW_CHOICES
          // Takes a 24-bit ID and one byte; -1 stands where TIMED_CHOICES passes its 16-bit value.
          GameScreen.showChoices(readMedium(), readByte(), -1);
        break;

        case 34: // HIDE_INPUT
          GameScreen.hideChoices();
        break;

        case 35: // SHOW_VCARD
          // Same wait pattern as SHOW_MESSAGE, with only a 24-bit name ID and no portrait.
          if (waitType == -1) {
            int charName = readMedium();
            waitType = 6;

            GameScreen.showMessage(-1, charName, 0);
          }
          if (pendingSignal == waitType) {
            waitType = -1;
            pendingSignal = -1;
          } else {
            updateOp = false;
            exit = true;
          }
        break;

        // cards

        case 36: // PREPARE_ICON
          // Two bytes: the icon index, then a flag where 1 means true.
          Hud.setIconFlag(readByte(), readByte() == 1);
        break;

        case 37: // FADE
          // FADE and UNFADE both wait for signal 9 and differ only in slide direction.
          if (waitType == -1) {
            Hud.startSlide(1);
            waitType = 9;
          }
          if (pendingSignal == waitType) {
            waitType = -1;
            pendingSignal = -1;
          } else {
            updateOp = false;
            exit = true;
          }
        break;

        case 38: // UNFADE
          if (waitType == -1) {
            Hud.startSlide(-1);
            waitType = 9;
          }
          if (pendingSignal == waitType) {
            waitType = -1;
            pendingSignal = -1;
          } else {
            updateOp = false;
            exit = true;
          }
        break;

        case 39: { // SHOW_ADVICE
          int index = readByte();
          String tip = "";

          // Each case joins text entries into two lines split by a newline; index values outside
          // 0-8 keep the initial tip.
          switch (index) {
            case 0: {
              tip = GameMidlet.getText(65616) + "\n" + GameMidlet.getText(24) + "/" + GameMidlet.getText(26) + "/" + GameMidlet.getText(28) + "/" + GameMidlet.getText(30) + " " + GameMidlet.getText(163) + " " + GameMidlet.getText(16);
            }
            break;

            case 1: {
              tip = GameMidlet.getText(65621) + "\n" + GameMidlet.getText(164) + " " + GameMidlet.getText(26) + " " + GameMidlet.getText(163) + " " + GameMidlet.getText(164) + " " + GameMidlet.getText(19);
            }
            break;

            case 2: {
              tip = GameMidlet.getText(65622) + "\n" + GameMidlet.getText(164) + " " + GameMidlet.getText(28) + " " + GameMidlet.getText(163) + " " + GameMidlet.getText(164) + " " + GameMidlet.getText(20);
            }
            break;

            case 3: {
              tip = GameMidlet.getText(65618) + "\n" + GameMidlet.getText(164) + " " + GameMidlet.getText(30) + " " + GameMidlet.getText(163) + " " + GameMidlet.getText(164) + " " + GameMidlet.getText(18);
            }
            break;

            case 4: {
              tip = GameMidlet.getText(65607) + "\n" + GameMidlet.getText(164) + " " + GameMidlet.getText(24) + " " + GameMidlet.getText(163) + " " + GameMidlet.getText(164) + " " + GameMidlet.getText(21);
            }
            break;

            case 5: {
              tip = GameMidlet.getText(65615) + "\n" + GameMidlet.getText(34) + " " + GameMidlet.getText(163) + " " + GameMidlet.getText(29) + " / " + GameMidlet.getText(31);
            }
            break;

            case 6: {
              tip = GameMidlet.getText(65882) + "\n" + GameMidlet.getText(23) + " , " + GameMidlet.getText(25);
            }
            break;

            case 7: {
              tip = GameMidlet.getText(65883) + "\n" + GameMidlet.getText(32) + " , " + GameMidlet.getText(33);
            }
            break;

            case 8: {
              tip = GameMidlet.getText(65623) + "\n" + GameMidlet.getText(27) + " " + GameMidlet.getText(163) + " " + GameMidlet.getText(17);
            }
            break;

            default:
            break;
          }

          // compute text wrapping
          GameScreen.choices = GameMidlet.wrapText(tip, GameScreen.fonts[3], GameScreen.screenWidth - 30, null);

          // The wrapped lines go into GameScreen.choices before showChoices runs; the wrap width,
          // screen width minus 30, is the same width setLayoutText gets.
          GameScreen.showChoices(-1, 0, -1);
          GameMidlet.setLayoutText(tip, 6, GameScreen.screenWidth - 30, -1, 3, 164);
        }
        break;

        case 40: // QUIT_LEVEL
          GameScreen.hideChoices();
          GameScreen.player.clearFlags();
        break;

        case 41: // TIMED_CHOICES_FLG_A
        case 42: { // TIMED_CHOICES_FLG_B
          int choiceValue = readMedium();
          int choiceText0 = readByte();
          int choiceText1 = readShort();
          // Op 41 shows only while unlockFlags0 is 0; op 42 needs unlockFlags1 at 0 and campaign
          // index 1. Otherwise the six operand bytes are consumed and the op ends at once.
          if (((currentOp == 41) && GameScreen.unlockFlags0 == 0)
            || ((currentOp == 42) && (GameScreen.unlockFlags1 == 0) &&
            (GameScreen.campaignIndex == 1)))
          {
            // show choices
            GameScreen.showChoices(choiceValue, choiceText0, choiceText1);

            // update choices next
            currentOp = 51;

            // wait before updating the choices
            waitType = 8;
            // currentOp becomes UPDATE_CHOICES with waitType already 8, so that case reads no
            // operand and counts this value down. Because exit stays false, it runs in this same
            // call. For example, choiceText1 300 gives 500, which reaches -100 on the sixth
            // countdown step.
            waitTarget = choiceText1 + 200;
            updateOp = false;
          }
        }
        break;

        // waiting

        case 48: // WAIT_CUSTOM
          // The byte is the signal ID itself, so any value signal is sent with can end this wait.
          if (waitType == -1) {
            waitType = readByte();
          }
          if (pendingSignal == waitType) {
            waitType = -1;
            pendingSignal = -1;
          } else {
            updateOp = false;
            exit = true;
          }
        break;

        case 49: // WAIT_OBJECT
        case 50: // WAIT_ACTOR
          if (waitType == -1) {
            // Object waits use 100 plus the signed byte; for example, 3 gives 103.
            waitType = 100 + readByte();
            waitTarget = readByte();

            // WAIT_OBJECT indexes this runner's objects and WAIT_ACTOR indexes world.sprites; the
            // chosen sprite is the one signal must pass, unless it passes null.
            if (currentOp == 49) {
              target = (Entity) objects.elementAt(waitTarget);
            } else {
              target = (Entity) GameScreen.world.sprites.elementAt(waitTarget);
            }
          }
          if (pendingSignal == waitType) {
            waitType = -1;
            pendingSignal = -1;
            // waitTarget is reset too, since resumeWaiting reads it as an index.
            waitTarget = -1;
          } else {
            updateOp = false;
            exit = true;
          }
        break;

        case 51: // UPDATE_CHOICES
          // The first pass reads the 16-bit duration; TIMED_CHOICES enters with waitType preset,
          // which skips this read.
          if (waitType == -1) {
            // wait N milliseconds
            waitTarget = readShort();
            waitType = 8;
          }
          // Each execute subtracts 100, and the op ends only once the value goes negative; for
          // example, 250 waits through 150 and 50 and ends on the third call.
          waitTarget -= 100;
          if (waitTarget >= 0) {
            updateOp = false;
            exit = true;
          } else {
            waitType = -1;
            pendingSignal = -1;
            waitTarget = -1;
          }
        break;

        // actors

        case 64: { // SET_SPEED
          int actorIndex = readByte();
          int newSpeed = readShort();
          ((Entity) objects.elementAt(actorIndex)).setSpeed(newSpeed);
        }
        break;

        case 65: { // SET_ANGLE
          int actorIndex = readByte();
          int angle = readShort();
          ((Entity) objects.elementAt(actorIndex)).setAngle(angle);
        }
        break;

        case 66: { // SET_FLAGS
          int actorIndex = readByte();
          // The operand is a bit number; for example, 3 sets flag 8.
          int flag = 1 << readByte();
          ((Entity) objects.elementAt(actorIndex)).addFlags(flag);
        }
        break;

        case 67: { // SET_MOTION
          int actorIndex = readByte();
          int angle = readShort();
          int speed = readShort();
          ((Entity) objects.elementAt(actorIndex)).setMotion(angle, speed);
        }
        break;

        case 68: { // ATTACH_OBJECT_SP
          int source = readByte();
          int dest = readByte();
          int param = readShort();
          ((Entity) objects.elementAt(source)).attachTo((Entity) objects.elementAt(dest), param);
        }
        break;

        case 69: { // ATTACH_ACTOR_SP
          int source = readByte();
          int dest = readByte();
          int param = readShort();
          ((Entity) objects.elementAt(source)).attachTo((Entity) GameScreen.world.sprites.elementAt(dest), param);
        }
        break;

        case 70: { // KILL_ACTOR
          int index = readByte();
          ((Entity) objects.elementAt(index)).deactivate();
        }
        break;

        case 71: { // REMOVE_ACTOR
          int index = readByte();
          ((Entity) objects.elementAt(index)).attack();
        }
        break;

        case 72: { // HIDE_ACTOR
          int index = readByte();
          ((Entity) objects.elementAt(index)).onHide();
        }
        break;

        case 73: { // MOVE_ACTOR
          int index = readByte();
          int dx = readByte();
          int dy = readByte();
          Actor entity = (Actor) objects.elementAt(index);
          // Offsets scale by 1024/24, the factor PLAYER_ENTER applies to screen width. For
          // example, dx 3 adds 3072/24 = 128, and dx -1 adds -42 because int division truncates
          // toward zero.
          entity.posX += (dx << 10) / 24;
          entity.posY += (dy << 10) / 24;
        }
        break;

        case 74: { // ON_EVENT
          int index = readByte();
          int event = readByte();
          int param = readShort();
          ((Entity) objects.elementAt(index)).onEvent(event, param);
        }
        break;

        case 75: { // RENDER_SP
          int index = readByte();
          // The byte is lowered by one, so 0 passes -1.
          int param = readByte() - 1;
          ((Entity) objects.elementAt(index)).onEvent(6, param);
        }
        break;

        case 76: { // AFFECT_SP
          int index = readByte();
          int param = readByte();
          ((Entity) objects.elementAt(index)).onEvent(7, param);
        }
        break;

        case 77: { // ATTACH_OBJECT_OFF
          int source = readByte();
          int dest = readByte();
          int offsetX = readByte();
          int offsetY = readByte();
          int param = readShort();
          ((Entity) objects.elementAt(source)).attachWithOffset((Entity) objects.elementAt(dest), offsetX, offsetY, param);
        }
        break;

        case 78: { // TAKE_CONTROL
          int index = readByte();
          Entity sprite = (Entity) objects.elementAt(index);
          // Objects that are not minions are left alone.
          if (sprite instanceof Minion) {
            GameScreen.player.holdUnit((Minion) sprite);
          }
        }
        break;

        case 80: { // ATTACH_ACTOR_ACT
          int source = readByte();
          int dest = readByte();
          int param = readShort();
          ((Entity) GameScreen.world.sprites.elementAt(source)).attachTo((Entity) objects.elementAt(dest), param);
        }
        break;

        case 81: { // ATTACH_ACTOR_ACTOR
          int source = readByte();
          int dest = readByte();
          int param = readShort();
          ((Actor) GameScreen.world.sprites.elementAt(source)).attachTo((Actor) GameScreen.world.sprites.elementAt(dest), param);
        }
        break;

        case 82: { // MOVE_ACTOR_TO
          int index = readByte();
          int x = readShort();
          int y = readShort();
          Actor actor = (Actor) GameScreen.world.sprites.elementAt(index);
          actor.attachToPoint(x, y);
        }
        break;

        case 83: { // TRIG_ACTOR
          int index = readByte();
          Actor actor = (Actor) GameScreen.world.sprites.elementAt(index);
          actor.isTriggered = true;
        }
        break;

        // player

        case 96: { // PLAYER_ENTER
          // place the player at the top center of the view
          int speed = readShort();
          Fortress playerChar = GameScreen.player;
          // Centers the player horizontally in the view; for example, screenWidth 240 gives
          // 245760/24 = 10240, halved to 5120 and added to cameraX.
          playerChar.posX = GameScreen.cameraX + ((GameScreen.screenWidth << 10) / 24 >> 1);
          // Starts one full height above cameraY.
          playerChar.posY = -playerChar.height + GameScreen.cameraY;
          playerChar.setPhase(2);
          playerChar.setSpeed(speed);
        }
        break;

        case 97: // UNLOCK_SLOT
          GameScreen.player.unlockSlot(readByte());
        break;

        case 98: { // PLAYER_PHASE
          int speed = readShort();
          Fortress playerChar = GameScreen.player;
          playerChar.setPhase(3);
          playerChar.setSpeed(speed);
        }
        break;

        case 99: // WAIT_EVENT
          if (waitType == -1) {
            int flagNumber = readByte();
            GameScreen.player.notifyEvents = true;
            GameScreen.player.addFlag(1 << flagNumber);
            // Event waits use 200 plus the flag number; for example, flag 2 waits for 202. The
            // player reports events only while this wait lasts.
            waitType = flagNumber + 200;
          }
          if (pendingSignal == waitType) {
            waitType = -1;
            pendingSignal = -1;
            GameScreen.player.notifyEvents = false;
            // After the wait ends, the player receives event 8 with 100.
            GameScreen.player.onEvent(8, 100);
          } else {
            updateOp = false;
            exit = true;
          }
        break;

        case 100: // RESET_POINTS
          GameScreen.player.resetPoints();
        break;

        case 112: { // STORE_MINION
          int minionType = readByte();
          int speed = readShort();
          // A zero speed is passed to Minion.create as true and keeps the default speed; negative
          // values are not applied either.
          Minion minion = Minion.create(minionType, speed == 0);
          if (speed > 0) {
            minion.setSpeed(speed);
          }
          GameScreen.player.enqueue(minion);
          // Queued with the player and appended to objects so later ops can index it.
          objects.addElement(minion);
        }
        break;

        case 113: // CLEAR_UNITS
          GameScreen.player.notifyUnits(false);
        break;

        default:
        break;
      }

      // Ops that must resume keep currentOp; the others clear it so the next loop pass fetches.
      if (updateOp) {
        currentOp = 0;
      }

      // operation is done executing
    } while (!exit);

    // dispose script if its execution ended
    if (finished) {
      // Reached only when the end of the code is reached, so stopScript and clearAll never trigger
      // this call. alive false then lets tickAll or start drop the runner.
      GameScreen.world.onScriptEnd(scriptId);

      objects.removeAllElements();
      alive = false;
    }
  }

  // main parsing methods

  private int readByte() {
    // Signed: 0xFF yields -1.
    return code[pc++];
  }

  private int readShort() {
    // Big-endian 16-bit, sign-extended by the short cast; 0x01 0x2C gives 300 and 0xFF 0xFE gives
    // -2.
    return (short)(code[pc++] << 8 & 0xff00 | code[pc++] & 255);
  }

  private int readMedium() {
    // Big-endian unsigned 24-bit; for example, 0x01 0x00 0x10 gives 65552.
    return code[pc++] << 16 & 0xff0000 | code[pc++] << 8 & 0xff00 | code[pc++] & 255;
  }

  /**
  * Clears running scripts.
  */
  public static void clearAll() {
    // Drops all runners at once, without the onScriptEnd call or the sprite, message and choice
    // resets that stopScript performs.
    running.removeAllElements();
  }
}
