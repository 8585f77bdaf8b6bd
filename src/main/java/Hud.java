/*
 * Keeps all bottom-panel HUD state in statics and drives it from three entry points: reset, update
 * and draw. Update either slides the panel toward shown or hidden with an easing step, or, while
 * fully shown, moves each displayed gauge one step per frame toward the live player and world
 * values and times the warning flashes. Draw paints the tiled bar, the weapon-slot dial, the
 * needle and bar gauges, the warning sprites and the pulsing icons. All of these are shifted by
 * scrollOffset, which is 0 when shown and baseOffset when hidden. startSlide and restoreOffset
 * control the slide, and setIconFlag picks which icons pulse.
 */
import javax.microedition.lcdui.Graphics;

public final class Hud {

    /**
     * Extra downward shift of the panel: 0 is fully shown, baseOffset is hidden.
     */
    private static int scrollOffset;
    /**
     * Number of middle tiles needed to span the gap between the side bars.
     */
    private static int barTileCount;

    public static void reset() {
        // Layout is computed only once, and only after sprite data exists; every later call only
        // resets the state.
        if (!initialized && GameMidlet.spriteData != null) {
            baseOffset = GameMidlet.spriteData[2855];
            int sideBarsWidth = GameMidlet.spriteData[2854] + GameMidlet.spriteData[2869];
            short barTileWidth = GameMidlet.spriteData[2884];
            // Rounded up: e.g. width 176, side bars of 80 and tiles of 10 give 96 / 10 = 9 with
            // remainder 6, so 10 tiles.
            barTileCount = (GameScreen.screenWidth - sideBarsWidth) / barTileWidth;
            if ((GameScreen.screenWidth - sideBarsWidth) % barTileWidth > 0) {
                ++barTileCount;
            }
            initialized = true;
        }
        // Every reset starts hidden with all gauges at 0 and no icons.
        scrollOffset = baseOffset;
        displayedGauge2 = 0;
        percentStat2 = 0;
        flashTimer2 = 0;
        flashOn2 = false;
        displayedGauge1 = 0;
        displayedGauge3 = 0;
        displayedGauge4 = 0;
        blinkPhase = false;
        slideState = 0;
        iconOffset = 0;
        iconStep = 1;
        iconFlags = 0;
    }

    public static void update() {
        if (slideState != 0) {
            if (slideState == 1) {
                if (scrollOffset > 0) {
                    int diff;
                    // Eases out by a fifth of the remaining distance, at least 1: e.g. 50, 40, 32
                    // and so on, until it reaches 0 and signal 9 reports the slide done.
                    diff = (scrollOffset << 1) / 10;
                    if ((scrollOffset -= Math.max(diff, 1)) <= 0) {
                        ScriptRunner.signal(9, null);
                        scrollOffset = 0;
                        slideState = 0;
                    }
                }
            } else if (slideState == -1) {
                int target;
                target = baseOffset;
                if (scrollOffset <= target) {
                    int diff;
                    // Retracts back to baseOffset with the same easing, again signalling 9 when it
                    // arrives.
                    diff = (target - scrollOffset << 1) / 10;
                    if ((scrollOffset += Math.max(diff, 1)) >= target) {
                        ScriptRunner.signal(9, null);
                        scrollOffset = target;
                        slideState = 0;
                    }
                }
            }
        } else if (scrollOffset == 0) {
            Fortress player = GameScreen.player;
            int val = player.getBudgetPercent();
            // Displayed values move at most one percent per frame, so the needles sweep toward the
            // target.
            if (val > displayedGauge1) {
                ++displayedGauge1;
            } else if (val < displayedGauge1) {
                --displayedGauge1;
            }
            val = player.getHealthPercent();
            if (val > displayedGauge2) {
                ++displayedGauge2;
            } else if (val < displayedGauge2) {
                --displayedGauge2;
            }
            val = GameScreen.world.getProgress();
            if (val > displayedGauge4) {
                ++displayedGauge4;
            } else if (val < displayedGauge4) {
                --displayedGauge4;
            }
            percentStat1 = GameScreen.world.getCollectRatio();
            flashTimer1 -= 100;
            // Above 10 percent the warning blinks on for 250 and off for longer at lower values:
            // e.g. 60 gives 30 + 40 * 2470 / 100 = 1018.
            if (percentStat1 > 10) {
                if (flashTimer1 < 0) {
                    if (flashOn1 = !flashOn1) {
                        flashTimer1 = 250;
                    } else {
                        flashTimer1 = 30 + (100 - percentStat1) * (3000 - 530) / 100;
                    }
                }
            } else {
                flashOn1 = false;
            }
            percentStat2 = player.getFatiguePercent();
            flashTimer2 -= 100;
            // The second warning only starts above 50 percent, with an off time of 60 + (100 - p)
            // * 2440 / 100.
            if (percentStat2 > 50) {
                if (flashTimer2 < 0) {
                    if (flashOn2 = !flashOn2) {
                        flashTimer2 = 250;
                    } else {
                        flashTimer2 = 60 + (100 - percentStat2) * (3000 - 560) / 100;
                    }
                }
            } else {
                flashOn2 = false;
            }
            displayedGauge3 = player.getCooldownPercent();
            int level = GameScreen.world.getLevelType();
            // chargePercent is only refreshed on these levels and otherwise keeps its last value.
            if (level == 2 || level == 4) {
                chargePercent = GameScreen.player.getHeldHealthPercent();
            } else if (level == 12 && GameScreen.enemy != null && GameScreen.enemy.hasMount()) {
                chargePercent = GameScreen.enemy.getHealthRatio();
            }
        }
        // The icon bob angle advances 10 degrees per frame while any icon is shown, wrapping at
        // 360.
        if (iconFlags != 0) {
            angle += 10;
            if (angle >= 360) {
                angle -= 360;
            }
        }
    }

    public static void draw(Graphics g2) {
        short leftBarWidth = GameMidlet.spriteData[2854];
        // All panel parts hang from this Y, so a larger scrollOffset pushes the panel further
        // below the screen.
        int sy = GameScreen.screenHeight + scrollOffset;
        short barTileWidth = GameMidlet.spriteData[2884];
        GameScreen.player.draw(g2);
        GameScreen.world.renderLetterbox(g2);
        GameMidlet.drawSprite(g2, 0, sy, 190, 0, 0);
        int i = 0;
        // Uses <= so one tile beyond the count is drawn, covering any leftover gap.
        while (i <= barTileCount) {
            GameMidlet.drawSprite(g2, leftBarWidth + i * barTileWidth, sy, 192, 0, 0);
            ++i;
        }
        GameMidlet.drawSprite(g2, GameScreen.screenWidth, sy, 191, 0, 0);
        if (GameScreen.player.hasSlots()) {
            GameMidlet.drawSprite(g2, GameScreen.screenWidth >> 1, sy, 194, 0, 0);
            int slotCount = GameMidlet.spriteData[3106];
            int idx = GameScreen.player.getSlot();
            int angle = GameScreen.player.getSpin();
            // Each slot takes an equal arc of the dial; the current slot sits at the top, rotated
            // by the player's spin.
            int arcDeg = 360 / slotCount;
            // Every 10 frames the selected marker's icon toggles between its two frames.
            if (GameScreen.frameCount % 10 == 0) {
                blinkPhase = !blinkPhase;
            }
            int rl = 0;
            int radius = -(10 + GameMidlet.spriteData[3110]);
            int[] rv = GameMidlet.rotate(0, radius, angle);
            drawMarker(g2, (GameScreen.screenWidth >> 1) + rv[0], sy + rv[1] + 10, idx, true);
            // When the previous available slot is the current one, the sides show empty markers;
            // otherwise two slots each side are drawn, stepping with prevAvailable and
            // nextAvailable.
            if ((rl = GameScreen.player.prevAvailable(idx)) == idx) {
                rv = GameMidlet.rotate(0, radius, angle - arcDeg);
                GameMidlet.drawSprite(g2, (GameScreen.screenWidth >> 1) + rv[0], sy + rv[1] + 10, 196, 0, 0);
                rv = GameMidlet.rotate(0, radius, angle + arcDeg);
                GameMidlet.drawSprite(g2, (GameScreen.screenWidth >> 1) + rv[0], sy + rv[1] + 10, 196, 0, 0);
            } else {
                rv = GameMidlet.rotate(0, radius, angle - arcDeg);
                drawMarker(g2, (GameScreen.screenWidth >> 1) + rv[0], sy + rv[1] + 10, rl, false);
                int rr = GameScreen.player.prevAvailable(rl);
                rv = GameMidlet.rotate(0, radius, angle - arcDeg * 2);
                drawMarker(g2, (GameScreen.screenWidth >> 1) + rv[0], sy + rv[1] + 10, rr, false);
                int ll = GameScreen.player.nextAvailable(idx);
                rv = GameMidlet.rotate(0, radius, angle + arcDeg);
                drawMarker(g2, (GameScreen.screenWidth >> 1) + rv[0], sy + rv[1] + 10, ll, false);
                int lr = GameScreen.player.nextAvailable(ll);
                rv = GameMidlet.rotate(0, radius, angle + arcDeg * 2);
                drawMarker(g2, (GameScreen.screenWidth >> 1) + rv[0], sy + rv[1] + 10, lr, false);
            }
        } else {
            GameMidlet.drawSprite(g2, GameScreen.screenWidth >> 1, sy, 193, 0, 0);
        }
        // Gauge positions below are measured from the top of the fully shown panel.
        sy -= baseOffset;
        g2.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g2.setColor(GameScreen.palette[5]);
        int sp1 = displayedGauge1;
        int bx = 18;
        int by = sy + 30;
        // At 100 percent the first needle turns 195 degrees; e.g. 50 gives 97.
        int[] rv = GameMidlet.rotate(-12, 2, sp1 * 195 / 100);
        int ax = bx + rv[0];
        int ay = by + rv[1];
        // Four lines with shifted starts make the needle about two pixels thick.
        g2.drawLine(bx, by, ax, ay);
        g2.drawLine(++bx, by, ax, ay);
        g2.drawLine(--bx, ++by, ax, ay);
        g2.drawLine(++bx, by, ax, ay);
        g2.setColor(GameScreen.palette[4]);
        int sp2 = displayedGauge2;
        int bx2 = 48;
        int by2 = sy + 42;
        // The second needle sweeps 250 degrees at full value.
        rv = GameMidlet.rotate(-6, 6, sp2 * 250 / 100);
        ax = bx2 + rv[0];
        ay = by2 + rv[1];
        g2.drawLine(bx2, by2, ax, ay);
        g2.drawLine(++bx2, by2, ax, ay);
        g2.drawLine(--bx2, ++by2, ax, ay);
        g2.drawLine(++bx2, by2, ax, ay);
        int level = GameScreen.world.getLevelType();
        // The charge bar is shown only under the same level conditions that refresh chargePercent.
        if (level == 2 || level == 4 || level == 12 && GameScreen.enemy != null && GameScreen.enemy.hasMount()) {
            int bx3 = GameScreen.screenWidth - GameMidlet.spriteData[2869] + 54;
            int by3 = sy + 35;
            GameMidlet.drawSprite(g2, bx3, by3, 195, 0, 0);
            g2.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            ++bx3;
            ++by3;
            // Bar width scales to 19 px at 100 percent, e.g. 50 gives 9.
            g2.fillRect(++bx3, by3, 19 * chargePercent / 100, 4);
        }
        int sp4 = displayedGauge4;
        int bx4 = GameScreen.screenWidth - GameMidlet.spriteData[2869] + 64;
        int by4 = sy + 30;
        // The fourth needle sweeps 180 degrees at full value.
        int range = 12 * 15;
        rv = GameMidlet.rotate(-12, 0, sp4 * range / 100);
        int ex4 = bx4 + rv[0];
        int ey4 = by4 + rv[1];
        g2.drawLine(bx4, by4, ex4, ey4);
        g2.drawLine(++bx4, by4, ex4, ey4);
        g2.drawLine(--bx4, ++by4, ex4, ey4);
        g2.drawLine(++bx4, by4, ex4, ey4);
        // The cooldown bar is drawn in the color last set, palette entry 4.
        g2.fillRect(9, sy + 35, 19 * displayedGauge3 / 100, 4);
        // A warning sprite shows during the blink phase, and stays on from 95 percent.
        if (flashOn1 || percentStat1 >= 95) {
            GameMidlet.drawSprite(g2, GameScreen.screenWidth - GameMidlet.spriteData[2869] + 51, sy + 50, 197, 0, 0);
        }
        if (flashOn2 || percentStat2 >= 95) {
            GameMidlet.drawSprite(g2, 33, sy + 50, 197, 0, 0);
        }
        int wi = GameScreen.world.getTypeIndex();
        if (wi >= 0) {
            GameMidlet.drawSprite(g2, GameScreen.screenWidth - GameMidlet.spriteData[2869] + 35, sy + 42, 210, 0, wi);
        }
        if (iconFlags != 0) {
            // All icons bob together along the sine of angle, scaled by 5/255 and lifted 5 px.
            int bobY = GameMidlet.sin(angle) * 5 / 255 - 5;
            int sy2 = GameScreen.screenHeight - baseOffset + bobY;
            if ((iconFlags & 1) == 1) {
                GameMidlet.drawSprite(g2, 34, sy2 + 48, 212, 0, iconOffset);
            }
            if ((iconFlags & 2) == 2) {
                GameMidlet.drawSprite(g2, 49, sy2 + 32, 212, 0, iconOffset);
            }
            if ((iconFlags & 4) == 4) {
                GameMidlet.drawSprite(g2, 19, sy2 + 16, 212, 0, iconOffset);
            }
            if ((iconFlags & 8) == 8) {
                GameMidlet.drawSprite(g2, 19, sy2 + 35, 212, 0, iconOffset);
            }
            if ((iconFlags & 512) == 512) {
                GameMidlet.drawSprite(g2, 5, sy2 + 44, 212, 0, iconOffset);
            }
            int sx2 = GameScreen.screenWidth >> 1;
            sy2 = GameScreen.screenHeight - GameMidlet.spriteData[2915] + bobY;
            if ((iconFlags & 16) == 16) {
                GameMidlet.drawSprite(g2, sx2, sy2, 212, 0, iconOffset);
            }
            sx2 = GameScreen.screenWidth - GameMidlet.spriteData[2869];
            sy2 = GameScreen.screenHeight - baseOffset + bobY;
            if ((iconFlags & 32) == 32) {
                GameMidlet.drawSprite(g2, sx2 + 65, sy2 + 19, 212, 0, iconOffset);
            }
            if ((iconFlags & 64) == 64) {
                GameMidlet.drawSprite(g2, sx2 + 51, sy2 + 48, 212, 0, iconOffset);
            }
            if ((iconFlags & 128) == 128) {
                GameMidlet.drawSprite(g2, sx2 + 35, sy2 + 31, 212, 0, iconOffset);
            }
            if ((iconFlags & 256) == 256) {
                GameMidlet.drawSprite(g2, sx2 + 64, sy2 + 35, 212, 0, iconOffset);
            }
            // Every 5 frames iconOffset ping-pongs between 0 and one below spriteData[3181],
            // reversing at each end.
            if (GameScreen.frameCount % 5 == 0) {
                if ((iconOffset += iconStep) == GameMidlet.spriteData[3181]) {
                    --iconOffset;
                    iconStep = -1;
                }
                if (iconOffset < 0) {
                    ++iconOffset;
                    iconStep = 1;
                }
            }
        }
        GameScreen.player.drawStatusIcons(g2);
    }

    public static void startSlide(int direction) {
        // Negative retracts the panel toward baseOffset; anything else slides it in to 0.
        if (direction < 0) {
            slideState = -1;
        } else {
            slideState = 1;
        }
    }

    /**
     * Hides the panel at once and cancels any slide in progress.
     */
    public static void restoreOffset() {
        scrollOffset = baseOffset;
        slideState = 0;
    }

    public static void setIconFlag(int index, boolean active) {
        if (active) {
            // Bits 0 to 9 are the ones draw places on screen.
            iconFlags |= 1 << index;
        } else {
            iconFlags &= ~(1 << index);
        }
    }

    public static void clearIconFlags() {
        iconFlags = 0;
    }

    private static void drawMarker(Graphics g2, int x, int y, int slot, boolean selected) {
        GameMidlet.drawSprite(g2, x, y, 196, 0, 0);
        GameMidlet.drawSprite(g2, x, y, 207, 0, slot);
        // Only the selected slot, while a player event is active, gets its icon drawn, with frame
        // 1 or 0 following blinkPhase.
        if (selected && GameScreen.player.isEventActive()) {
            int iconSprite = Fortress.slotIconSprite(slot);
            if (blinkPhase) {
                GameMidlet.drawSprite(g2, x, y, iconSprite, 0, 1);
                return;
            }
            GameMidlet.drawSprite(g2, x, y, iconSprite, 0, 0);
        }
    }

    private static int displayedGauge2;
    private static int percentStat2;
    private static int flashTimer2;
    private static boolean flashOn2;
    private static int displayedGauge1;
    private static int baseOffset;

    private static int displayedGauge3;
    private static int displayedGauge4;
    private static int percentStat1;
    private static int flashTimer1;
    private static boolean flashOn1;
    private static boolean initialized;
    private static int chargePercent;
    private static boolean blinkPhase;
    /**
     * 1 while sliding in, -1 while sliding out, 0 when still.
     */
    private static int slideState;
    private static int iconFlags;
    private static int iconOffset;
    private static int iconStep;
    private static int angle;
}
