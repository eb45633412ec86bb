/*
 * Drives the player sprite one tick at a time. update clamps it to the level edges, runs its
 * script, turns the pressed key into an action relative to facing, and then steps a state machine
 * held in mode. The modes cover standing, moving on the ground, a faster run, rising, falling,
 * landing, shooting and the death and respawn mode 10. startJump, startFall, snapToGround and
 * maybeFall are the shared transitions between modes. Energy, its display copy and the respawn
 * point are static, so TriggerTile and the screen code read and set them directly. Flag bit 2
 * marks the player as on the ground, and most transitions set or clear it.
 */
import com.nokia.mid.ui.DeviceControl;

public class PlayerSprite extends Sprite
{
    /**
     * Key code for this tick after mirroring, or 0 while a message or the finale blocks input; the
     * mode code tests this instead of the raw key.
     */
    private int keyAction;
    /**
     * Horizontal speed kept for the whole jump: startJump sets it to the larger of velocityX and
     * minJumpSpeed, and a second jump cuts it to three quarters.
     */
    public int jumpSpeed;
    /**
     * True while in mode 3, so a landing that keeps moving forward returns to mode 3 rather than
     * mode 2.
     */
    private boolean highJump;
    /**
     * Respawn point in 1/16-pixel units; mode 10 copies spawnY into posX and spawnX into posY,
     * matching how TriggerTile mode 15 fills them.
     */
    public static int spawnY;
    public static int spawnX;
    /**
     * pixelY where the last fall began; mode 5 subtracts it from the landing pixelY to rate the
     * fall.
     */
    private int fallStartY;
    /**
     * Ticks left before another shot; spawnShot sets it to 6 and update counts it down once per
     * call, so a held fire key shoots every 6th update.
     */
    private byte shotCooldown;
    /**
     * Player energy, kept in 0..255 by adjustEnergy; displayEnergy trails it for drawing.
     */
    public static int energy;
    public static int displayEnergy;
    /**
     * Platform currently carrying the player, set and cleared by TriggerTile.carryPlayer.
     */
    public Sprite carriedBy;
    /**
     * While true, the landing modes zero horizontal speed instead of letting it slide.
     */
    public boolean onPlatform;
    public boolean bounceUsed; // second jump already used in this jump
    public boolean unlocked; // second jump available
    /**
     * Lower bound for jumpSpeed, and also the forward target given to a code-51 jump from a
     * standstill.
     */
    private short minJumpSpeed;

    /**
     * Resets the shared energy to full on every construction, and enables the second jump only if
     * global flag 188 is set, the flag TriggerTile mode 16 raises.
     */
    public PlayerSprite(byte b)
    {
        super(b);
        minJumpSpeed = 42;
        highJump = false;
        energy = 255;
        displayEnergy = 255;
        shotCooldown = 0;
        onPlatform = false;
        bounceUsed = false;
        unlocked = GameEngine.isFlagSet(188);
    }

    /**
     * Called once per tick. Edge clamps and the fall-out check run first, then the script, the
     * energy easing and the cooldown, then key mapping, and only then the mode step, so a mode
     * change made by the script is acted on in the same tick.
     */
    public void update(GameScreen gamescreen)
    {
        // posX is pixelX shifted left by 4, so 192 is 12 pixels; the player is kept at least 12
        // pixels inside the left edge here and inside the right edge below.
        if(posX < 192)
        {
            posX = 192;
            pixelX = 12;
        }
        if(pixelX > GameEngine.screen.pixelWidth - 12)
        {
            pixelX = GameEngine.screen.pixelWidth - 12;
            posX = pixelX << 4;
        }
        // From 50 pixels below the level the player loses horizontal motion; past 250 pixels it
        // enters mode 10 once, with a sound only while respawns remain.
        if(pixelY > GameEngine.screen.pixelHeight + 50)
        {
            velocityX = 0;
            targetVelocityX = 0;
            if(pixelY > GameEngine.screen.pixelHeight + 250 && mode != 10)
            {
                velocityY = 0;
                mode = 10;
                setState((byte)14);
                if(GameEngine.respawns != 0)
                    GameEngine.playSound(2, (byte)1);
            }
        }
        GameEngine.runScript(this);
        adjustEnergy(0);
        if(shotCooldown > 0)
            shotCooldown--;
        // when mirrored, swap the left and right keys
        if((flags & 1) == 1)
        {
            if(GameScreen.lastKeyPress == 5)
                keyAction = 2;
            else
            if(GameScreen.lastKeyPress == 2)
                keyAction = 5;
            else
            if(GameScreen.lastKeyPress == 49)
                keyAction = 51;
            else
            if(GameScreen.lastKeyPress == 51)
                keyAction = 49;
            else
                keyAction = GameScreen.lastKeyPress;
        } else
        {
            keyAction = GameScreen.lastKeyPress;
        }
        if(GameScreen.showMessage)
        {
            keyAction = 0; // no action
            GameScreen.keyState = 1;
        }
        // This is checked after the message, so finaleStarted wins and forces the key state to 0.
        if(GameScreen.finaleStarted)
        {
            keyAction = 0;
            GameScreen.keyState = 0;
        }
        // Each case returns, so only one mode runs per tick.
        switch(mode)
        {
        // Mode 0, standing: speed is zeroed every tick, ground contact is checked again, and a
        // pressed key picks the next mode.
        case 0: // '\0'
            // Every 32nd frame sets light 0 to level 100 through the Nokia device API, so the
            // backlight is set again and again while the player stands.
            if((GameScreen.animFrame & 0x1f) == 0)
                DeviceControl.setLights(0, 100);
            velocityX = 0;
            targetVelocityX = 0;
            highJump = false;
            snapToGround();
            if(GameScreen.keyState == 1 || GameScreen.keyState == 2)
            {
                if(keyAction == 5)
                {
                    mode = 2;
                    setState((byte)2);
                } else
                if(keyAction == 2 || keyAction == 49)
                {
                    setState((byte)1);
                    mode = 1;
                } else
                if(keyAction == 1)
                    startJump();
                else
                if(keyAction == 51) // jump
                {
                    startJump();
                    // startJump leaves jumpSpeed at least 42; code 51 also sets the forward target
                    // to 42, so the jump moves even from a standstill.
                    setTargetVelocityX(minJumpSpeed);
                } else
                if(keyAction == 6)
                {
                    mode = 7;
                    setState((byte)8);
                } else
                if(canFire())
                {
                    mode = 8;
                    setState((byte)10);
                }
            } else
            if(velocityX == 0 && state != 0)
                setState((byte)0);
            maybeFall();
            return;

        case 1: // '\001'
            return;

        // Mode 2, moving on the ground: keylessTicks counts ticks without the forward key, and
        // after three such ticks the player stops.
        case 2: // '\002'
            highJump = false;
            snapToGround();
            fireIfReady(-10);
            if(GameScreen.keyState == 0 || keyAction != 5)
            {
                GameScreen.keylessTicks++;
                if(GameScreen.keylessTicks >= 3)
                {
                    GameScreen.keylessTicks = 0;
                    mode = 0;
                    setTargetVelocityX(0);
                    setState((byte)0);
                }
            }
            if(GameScreen.keyState != 0)
            {
                // A second forward press while keylessTicks is still counting switches to mode 3,
                // unless flag 0x40 is set.
                if(GameScreen.keylessTicks != 0 && keyAction == 5 && (flags & 0x40) == 0)
                {
                    GameScreen.keylessTicks = 0;
                    mode = 3;
                    setState((byte)3);
                    return;
                }
                GameScreen.keylessTicks = 0;
                if(keyAction == 51 || keyAction == 1)
                    startJump();
                else
                if(keyAction == 2 || keyAction == 49)
                {
                    mode = 0;
                    setState((byte)0);
                    // Reversing drops to standing with half the speed, so the stop is not instant.
                    velocityX >>= 1;
                }
            }
            maybeFall();
            // While hiddenBelowY is nonzero, every fourth frame spawns something at pixelX and
            // that y.
            if(hiddenBelowY != 0 && (GameScreen.animFrame & 3) == 0)
                GameEngine.screen.spawnAt(pixelX, hiddenBelowY);
            return;

        // Mode 3 works like mode 2 but sets highJump; flag 0x40 demotes it to mode 2, and the rest
        // of the case still runs in that same tick.
        case 3: // '\003'
            highJump = true;
            snapToGround();
            fireIfReady(-10);
            if((flags & 0x40) != 0)
            {
                GameScreen.keylessTicks = 0;
                mode = 2;
                setState((byte)2);
            }
            if(GameScreen.keyState == 0)
            {
                GameScreen.keylessTicks++;
                if(GameScreen.keylessTicks >= 3)
                {
                    GameScreen.keylessTicks = 0;
                    mode = 0;
                    setState((byte)7);
                }
            } else
            {
                GameScreen.keylessTicks = 0;
                if(keyAction == 51 || keyAction == 1)
                    startJump();
                else
                if(keyAction == 2 || keyAction == 49)
                {
                    // Reversing in mode 3 turns around instead of stopping: facing flips, speed
                    // halves and the target speed changes sign.
                    flags ^= 1;
                    velocityX >>= 1;
                    targetVelocityX = -targetVelocityX;
                }
            }
            maybeFall();
            return;

        // Mode 4, rising: bit 8 is cleared at the start of every tick and set again only while a
        // jump code is held, so it reflects this tick's input.
        case 4: // '\004'
            flags &= -9;
            // subPhase 1 with ground contact ends the jump. On a platform without forward held the
            // player stops; otherwise a released key halves the speed.
            if(subPhase == 1 && (flags & 2) == 2)
            {
                mode = 0;
                setState((byte)0);
                if(onPlatform && (keyAction != 5 || GameScreen.keyState != 1))
                {
                    velocityX = 0;
                    targetVelocityX = 0;
                } else
                if(GameScreen.keyState == 0)
                {
                    targetVelocityX >>= 1;
                    velocityX >>= 1;
                }
                return;
            } else
            if(GameScreen.keyState == 1 || GameScreen.keyState == 2)
            {
                // Second jump: it needs the unlock, jump frame 1, at least one keyless tick since
                // the last press, and no earlier second jump before the next fall. It sets flag
                // 156 and restarts mode 4.
                if(unlocked && frameCounter == 1 && GameScreen.keylessTicks > 0 && !bounceUsed && (keyAction == 1 || keyAction == 51))
                {
                    GameEngine.setFlag(156);
                    bounceUsed = true;
                    mode = 4;
                    setState((byte)4);
                    setTargetVelocityX(0);
                    // Java reads the old jumpSpeed as the left operand first, so this leaves three
                    // quarters: 48 becomes 48 - 12 = 36.
                    jumpSpeed -= jumpSpeed >>= 2;
                    return;
                }
                GameScreen.keylessTicks = 0;
                if(keyAction == 5 || keyAction == 51)
                {
                    setTargetVelocityX(jumpSpeed);
                    // The current speed is raised to jumpSpeed only when it is smaller in size; a
                    // faster speed is kept.
                    if(Math.abs(velocityX) < Math.abs(jumpSpeed))
                        setVelocityX(jumpSpeed);
                }
                if(keyAction == 2)
                {
                    flags ^= 1;
                    targetVelocityX = -targetVelocityX;
                    // Turning in the air flips facing and reverses speed at a quarter of its size,
                    // for example 40 becomes -10.
                    velocityX = -(velocityX >> 2);
                }
                if(keyAction == 1 || keyAction == 51)
                {
                    // Negative velocityY is upward: holding a jump code adds 3 upward per tick,
                    // and forward adds 2.
                    velocityY -= 3;
                    flags |= 8;
                } else
                if(keyAction == 5)
                    velocityY -= 2;
                else
                    flags &= -9;
                // Any message except returnCode -3 forces an upward push of -40.
                if(GameScreen.showMessage && GameScreen.returnCode != -3)
                {
                    flags |= 8;
                    velocityY = -40;
                }
                fireIfReady(-10);
            } else
            {
                // With no key held, horizontal drive ends after more than three keyless ticks.
                flags &= -9;
                GameScreen.keylessTicks++;
                if(GameScreen.keylessTicks > 3)
                    setTargetVelocityX(0);
            }
            // A downward velocity ends the rise: the fall starts from here, the second jump
            // becomes available again, and subMode 4 is chosen unless a jump code was held this
            // tick.
            if(velocityY > 0)
            {
                startFall();
                bounceUsed = false;
                if((flags & 8) == 0)
                    subMode = 4;
            }
            return;

        // Mode 5, falling: steering works as in mode 4, and the landing check runs once per fall
        // because it sets subPhase to 1.
        case 5: // '\005'
            if(velocityY >= 0)
            {
                if(keyAction == 5 || keyAction == 51)
                    setTargetVelocityX(jumpSpeed);
                if(keyAction == 2)
                {
                    flags ^= 1;
                    targetVelocityX = -targetVelocityX;
                    velocityX = -(velocityX >> 2);
                }
                fireIfReady(-10);
                if(subPhase != 1 && (timer < 4 || (flags & 2) == 2))
                {
                    subPhase = 1;
                    // A fall of more than 156 pixels lands hard and costs 255 energy. One of more
                    // than 96 costs 40 when hiddenBelowY is 0, otherwise the player stops dead.
                    if(pixelY - fallStartY > 156)
                    {
                        mode = 9;
                        setState((byte)12);
                        adjustEnergy(-255);
                    } else
                    if(pixelY - fallStartY > 96)
                    {
                        if(hiddenBelowY == 0)
                        {
                            mode = 9;
                            setState((byte)12);
                            adjustEnergy(-40);
                        } else
                        {
                            // mode++ moves from 5 to 6, the landing mode.
                            mode++;
                            setState((byte)6);
                            setTargetVelocityX(0);
                            velocityX = 0;
                        }
                    } else
                    {
                        mode++;
                        setState((byte)6);
                    }
                }
            }
            return;

        // Mode 6, landing: holding forward while still moving resumes mode 3 or mode 2, chosen by
        // highJump.
        case 6: // '\006'
            if(velocityX != 0 && keyAction == 5 && GameScreen.keyState == 1)
            {
                if(highJump)
                {
                    mode = 3;
                    setState((byte)3);
                } else
                {
                    mode = 2;
                    setState((byte)2);
                }
                return;
            }
            if(onPlatform)
            {
                velocityX = 0;
                targetVelocityX = 0;
            } else
            if(GameScreen.keyState == 0)
            {
                targetVelocityX >>= 2;
                velocityX >>= 2;
            }
            // In subPhase 2, code 6 enters mode 7 and a held forward key waits; otherwise speed
            // halves and subPhase returns to 0.
            if(subPhase == 2)
            {
                if(keyAction == 6 && GameScreen.keyState == 1)
                {
                    mode = 7;
                    setState((byte)8);
                    return;
                }
                if(keyAction == 5 && GameScreen.keyState != 0)
                    return;
                targetVelocityX >>= 1;
                velocityX >>= 1;
                subPhase = 0;
            }
            return;

        // Mode 7 acts only on subPhases 1 and 2; its shots leave 5 pixels above pixelY rather than
        // 10, and it switches to state 9 after more than three keyless ticks.
        case 7: // '\007'
            if(subPhase == 1 || subPhase == 2)
            {
                if(keyAction != 6 && (GameScreen.keyState != 2 || GameScreen.keyState != 1))
                {
                    fireIfReady(-5);
                    GameScreen.keylessTicks++;
                    if(GameScreen.keylessTicks > 3)
                        setState((byte)9);
                } else
                    GameScreen.keylessTicks = 0;
                // subPhase 2 sets the map's scrollBias to 26 on every tick.
                if(subPhase == 2)
                    LevelMap.scrollBias = 26;
            }
            maybeFall();
            return;

        // canFire was checked on entry from mode 0, so the shot is spawned directly, once, when
        // the animation reaches subPhase 1.
        case 8: // '\b'
            if(subPhase == 1)
            {
                spawnShot(-5);
                subPhase++;
            }
            return;

        case 9: // '\t'
            return;

        // While subPhase is 0 the player only sets bit 4; respawn or quit handling runs once
        // subPhase has moved on.
        case 10: // '\n'
            if(subPhase == 0)
            {
                flags |= 4;
                return;
            }
            energy = 255;
            // A respawn spends one of the respawns and returns to the stored point with 30 ticks
            // of flashing, during which damage is ignored.
            if(GameEngine.respawns > 0)
            {
                GameEngine.respawns--;
                GameEngine.respawnsDirty = true;
                // posX takes spawnY and posY takes spawnX, the order in which TriggerTile mode 15
                // stores them.
                posX = spawnY;
                posY = spawnX;
                pixelX = posX >> 4;
                pixelY = posY >> 4;
                velocityY = 0;
                targetVelocityY = 512;
                // Clears the mirror bit and bit 4, so the player faces the default way again and
                // the hold set at subPhase 0 ends.
                flags &= -2;
                flags &= -5;
                flashTimer = 30;
                GameScreen.repaintPending = false;
                GameScreen.flushRequested = true;
                GameEngine.screen.updateCamera(this, true);
                setState((byte)0);
                mode = 0;
                return;
            }
            // -1 means no countdown is running yet. quitPrompt makes the quit sound play only
            // once.
            if(GameScreen.messageCount == -1)
                GameScreen.messageCount = 60;
            if(!GameScreen.quitPrompt)
            {
                GameEngine.playSound(4, (byte)0);
                GameScreen.quitPrompt = true;
            }
            return;
        }
    }

    /**
     * Records the height where the fall starts, which mode 5 uses to rate the landing.
     */
    public void startFall()
    {
        fallStartY = pixelY;
        mode = 5;
        setState((byte)5);
    }

    /**
     * Ignored while the player flashes after a hit. Otherwise the player falls with speed -50 on
     * both axes, whatever its facing.
     */
    public void knockBack()
    {
        if(flashTimer == 0)
        {
            startFall();
            setVelocityX(-50);
            setTargetVelocityX(0);
            velocityY = -50;
        }
    }

    /**
     * Starts a fall only when the player is off the ground, timer is above 1 and the player moves
     * down.
     */
    private void maybeFall()
    {
        if((flags & 2) == 0 && timer > 1 && velocityY > 0)
            startFall();
    }

    /**
     * Needs an expired cooldown, fire code 53 or 8, a held key, lastKeyPress other than -6 and at
     * least one of GameEngine.keys; the single & evaluates all three tests, none of which has side
     * effects.
     */
    private boolean canFire()
    {
        if(shotCooldown > 0)
            return false;
        return ((keyAction == 53 || keyAction == 8) & (GameScreen.keyState == 1 || GameScreen.keyState == 2) & (GameScreen.lastKeyPress != -6)) && GameEngine.keys > 0;
    }

    private void fireIfReady(int i)
    {
        if(canFire())
            spawnShot(i);
    }

    /**
     * The shot carries the player's mirror bit in its flags, starts 2 pixels further left when
     * mirrored, and sits i pixels below pixelY. Each shot spends one of GameEngine.keys, starts
     * the cooldown and marks the counter for redraw.
     */
    private void spawnShot(int i)
    {
        GameEngine.screen.spawnBullet((byte)0, (byte)0, (byte)(4 | flags & 1 | 0x20), (flags & 1) != 0 ? pixelX - 2 : pixelX, pixelY + i, (byte)6, (byte)6, (byte)-5, (byte)5, (byte)-6, (byte)3, (byte)0, (byte)0);
        shotCooldown = 6;
        GameEngine.keys--;
        GameEngine.keysDirty = true;
        GameEngine.playSound(1, (byte)1);
    }

    /**
     * For example, velocityX 30 gives jumpSpeed 42, velocityX 60 keeps 60, and a negative
     * velocityX gives 42. Clearing bit 2 takes the player off the ground, so a later landing can
     * be detected.
     */
    public void startJump()
    {
        mode = 4;
        setState((byte)4);
        jumpSpeed = velocityX < minJumpSpeed ? minJumpSpeed : velocityX;
        flags &= -3;
    }

    /**
     * Runs only when bit 2 is clear. A phase of 5 or more or a timer of 4 or more starts a fall;
     * otherwise the player moves down by timer pixels, stops vertically and is marked as on the
     * ground.
     */
    private void snapToGround()
    {
        if((flags & 2) == 0)
            if(phase >= 5 || timer >= 4)
                startFall();
            else
            {
                pixelY += timer;
                posY = pixelY << 4;
                velocityY = 0;
                timer = 0;
                flags |= 2;
            }
    }

    /**
     * Does nothing once the quit prompt is up. A zero argument only eases displayEnergy toward
     * energy; a nonzero change is ignored in mode 10 or while flashing.
     */
    public void adjustEnergy(int i)
    {
        if(GameScreen.quitPrompt)
            return;
        if(i == 0)
        {
            if(displayEnergy != energy)
                GameEngine.energyDirty = true;
            // Each call moves an eighth of the gap: energy 215 and displayEnergy 255 give -40 >> 3
            // = -5, so displayEnergy becomes 250.
            displayEnergy += energy - displayEnergy >> 3;
        } else
        {
            if(mode == 10 || flashTimer != 0)
                return;
            energy += i;
            // Going below zero clamps to 0 and starts mode 10, so 30 - 40 = -10 triggers it; a
            // loss that leaves energy at 0 or more starts 30 ticks of flashing instead.
            if(energy < 0)
            {
                energy = 0;
                mode = 10;
                setState((byte)13);
                if(GameEngine.respawns != 0)
                    GameEngine.playSound(2, (byte)1);
            } else
            if(i < 0)
                flashTimer = 30;
            // Gains are capped, so 200 + 127 = 327 becomes 255.
            if(energy > 255)
                energy = 255;
        }
    }
}
