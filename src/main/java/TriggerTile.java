/**
 * Runs one interactive map object per tick: after its script runs, mode selects how it behaves.
 * Many modes act once, when the player is the current target and subPhase is 0, then raise
 * subPhase and deactivate. Their effects write shared static counters and flags in GameEngine and
 * GameScreen, set the matching dirty flag so the value is redrawn, and often reach into
 * GameEngine.activePlayer directly. Pickup modes share applyBonus, message modes share
 * handOffPlayer, and platform modes share carryPlayer, which ties the player's position to this
 * object during a ride. Nothing follows the switch, so a break ends the tick just as a return
 * does.
 */
public class TriggerTile extends Sprite
{
    public TriggerTile(byte b)
    {
        super(b);
    }

    public void tick()
    {
        GameEngine.runScript(this);
        switch(mode)
        {
        case 0: // '\0'
            applyBonus(0); // +1 Gold
            return;

        case 1: // '\001'
            applyBonus(1); // +1 score
            return;

        case 2: // '\002'
            applyBonus(2); // +1 health
            return;

        case 3: // '\003'
            if(target != GameEngine.activePlayer || subPhase != 0)
                break;
            // Adds 5 once and clamps the sum to 99, so 97 + 5 = 102 becomes 99; a negative result
            // from overflow also resets to 99.
            GameEngine.keys += 5;
            GameEngine.keysDirty = true;
            if(GameEngine.keys > 99 || GameEngine.keys < 0)
                GameEngine.keys = 99;
            subPhase++;
            active = false;
            GameEngine.playSound(2, (byte)0);
            return;

        case 4: // '\004'
            if(target != GameEngine.activePlayer)
                break;
            // frameCounter picks which flag from 156 upward belongs to this object. The first
            // visit, while scriptIndex is 0, sets the flag and hands off at once; later visits
            // show the prompt and wait for key code -7. Flag 156 is also the one PlayerSprite's
            // second jump sets.
            if(subPhase == 0 && !GameEngine.isFlagSet(156 + frameCounter) && GameEngine.scriptIndex == 0)
            {
                GameEngine.setFlag(156 + frameCounter);
                yOffset = -10;
                handOffPlayer();
            } else
            {
                GameScreen.signPrompt = true;
                if(GameScreen.lastKeyCode == -7 && GameScreen.keyState == 1)
                    handOffPlayer();
            }
            // Clearing target means this case acts again only on a tick where target is set anew.
            target = null;
            return;

        case 5: // '\005'
            // Frame 24 shows once the three cleared counters sum to 12, for example 4 + 4 + 4; any
            // other sum shows frame 23.
            if(GameEngine.hardCleared + GameEngine.mediumCleared + GameEngine.easyCleared == 12)
                setFrame(24);
            else
                setFrame(23);
            if(target != GameEngine.activePlayer)
                break;
            // Only a falling player (mode 5) is caught: startJump followed by zeroed speeds leaves
            // it in mode 4 with no horizontal motion, bit 4 is set, and a 140-tick message with
            // returnCode 1 starts.
            if(GameEngine.activePlayer.mode == 5)
            {
                GameEngine.activePlayer.startJump();
                GameEngine.activePlayer.jumpSpeed = 0;
                GameEngine.activePlayer.velocityX = 0;
                GameEngine.activePlayer.targetVelocityX = 0;
                GameEngine.activePlayer.flags |= 4;
                GameScreen.showMessage = true;
                GameScreen.returnCode = 1;
                GameScreen.messageCount = 140;
                GameEngine.playSound(5, (byte)0);
            }
            target = null;
            return;

        case 8: // '\b'
            // frameCounter 1 makes this a platform; any other value drops a carried player at
            // subPhase 1 and undoes the flags carryPlayer set.
            if(frameCounter == 1)
            {
                carryPlayer();
                return;
            }
            if(target != GameEngine.activePlayer || subPhase != 1)
                break;
            GameEngine.activePlayer.startFall();
            GameEngine.activePlayer.carriedBy = null;
            GameEngine.activePlayer.onPlatform = false;
            GameEngine.activePlayer.flags &= -7;
            subPhase = 0;
            target = null;
            return;

        case 9: // '\t'
            // Spawns one object at this position on the first tick only; subPhase 1 stops repeats.
            if(subPhase == 0)
            {
                subPhase = 1;
                GameEngine.screen.spawnBullet((byte)25, (byte)0, (byte)132, pixelX, pixelY, (byte)-7, (byte)13, (byte)0, (byte)15, (byte)0, (byte)13, (byte)0, (byte)0);
                return;
            }
            break;

        case 10: // '\n'
            // There is no break: after setting bit 8 when a ride has stopped, mode 10 goes on into
            // carryPlayer as mode 11 does.
            if(subPhase == 1 && velocityX == 0)
                flags |= 8;

        case 11: // '\013'
            carryPlayer();
            return;

        case 12: // '\f'
            if(target == GameEngine.activePlayer && subPhase == 0)
            {
                // adjustEnergy caps the total at 255, so 200 becomes 255.
                GameEngine.activePlayer.adjustEnergy(127);
                subPhase++;
                active = false;
                GameEngine.playSound(2, (byte)0);
                return;
            }
            break;

        case 13: // '\r'
            if(target == GameEngine.activePlayer && subPhase == 0)
            {
                GameEngine.respawns++;
                GameEngine.respawnsDirty = true;
                subPhase++;
                active = false;
                GameEngine.playSound(2, (byte)0);
                return;
            }
            break;

        case 14: // '\016'
            if(target == GameEngine.activePlayer && subPhase == 0)
            {
                GameEngine.ammo++;
                GameEngine.ammoDirty = true;
                subPhase++;
                active = false;
                GameEngine.playSound(2, (byte)0);
                // Outside timed mode, ammo wraps at 99. Reaching 99 leaves 0 and adds one to
                // respawns, the counter the player spends on a respawn.
                if(GameEngine.ammo >= 99 && !GameScreen.timeTrial)
                {
                    // For example, ammo 98 plus one is 99, which becomes 0 and adds one respawn;
                    // in time trial the count keeps growing.
                    GameEngine.ammo -= 99;
                    GameEngine.respawns++;
                    GameEngine.respawnsDirty = true;
                }
                return;
            }
            break;

        case 15: // '\017'
            if(subPhase == 0 && target == GameEngine.activePlayer)
            {
                subPhase++;
                flags |= 8;
                // spawnY gets this posX and spawnX gets posY + 192, which is 12 pixels lower in
                // 1/16-pixel units; PlayerSprite mode 10 reads them back in that crossed order.
                PlayerSprite.spawnY = posX;
                PlayerSprite.spawnX = posY + 192;
                GameEngine.playSound(3, (byte)0);
            } else
            if(subPhase == 0 && PlayerSprite.spawnY == posX)
            {
                subPhase = 1;
                flags |= 8;
            }
            target = null;
            return;

        case 16: // '\020'
            // Visible only from ammo 98 up and until the second jump is unlocked; touching it sets
            // unlocked and flag 188, which each new PlayerSprite reads.
            if(GameEngine.ammo < 98 || GameEngine.activePlayer.unlocked)
            {
                setVisible(false);
                return;
            }
            setVisible(true);
            if(target == GameEngine.activePlayer && subPhase == 0)
            {
                GameEngine.activePlayer.unlocked = true;
                GameEngine.setFlag(188);
                active = false;
                GameEngine.playSound(3, (byte)3);
                GameScreen.setNewText((byte)26, 23);
                GameScreen.finished = true;
                GameScreen.resultIcon = 256;
                return;
            }
            if(GameEngine.activePlayer.unlocked)
                active = false;
            break;

        case 17: // '\021'
            if(target == GameEngine.activePlayer && subPhase == 0)
            {
                GameScreen.showMessage = true;
                // returnCode -3 is the value PlayerSprite mode 4 checks, so this message does not
                // push the player upward.
                GameScreen.returnCode = -3;
                GameScreen.messageCount = 2;
                active = false;
                GameEngine.playSound(3, (byte)3);
                return;
            }
            break;

        case 18: // '\022'
            // Once the second jump is unlocked, this object switches to state 9 and runs its
            // script again instead of showing the message.
            if(GameEngine.activePlayer.unlocked)
            {
                setState((byte)9);
                GameEngine.runScript(this);
                return;
            }
            if(target == GameEngine.activePlayer && subPhase == 0)
            {
                GameScreen.showMessage = true;
                GameScreen.returnCode = -3;
                GameScreen.messageCount = 2;
                active = false;
                GameEngine.playSound(3, (byte)3);
                return;
            }
            break;

        case 19: // '\023'
            // Deactivates once it is more than 101 pixels below cameraY.
            if(pixelY > LevelMap.cameraY + 95 + 6)
            {
                active = false;
                return;
            }
            break;

        case 20: // '\024'
            if(target == GameEngine.activePlayer && subPhase == 0)
            {
                // The camera follows this object, and finaleStarted makes PlayerSprite drop all
                // input from then on.
                GameScreen.cameraTarget = this;
                subPhase = 1;
                GameScreen.finaleStarted = true;
                GameEngine.playSound(5, (byte)0);
            }
            if(GameScreen.finaleEnding)
            {
                // Every fourth frame spawns one object at cameraY, with x from cameraX to cameraX
                // + 115, since the absolute value of nextInt() % 116 lies in 0..115.
                if((GameScreen.animFrame & 3) == 0)
                    GameEngine.screen.spawnBullet((byte)30, (byte)0, (byte)4, LevelMap.cameraX + Math.abs(MHJR.random.nextInt() % 116), LevelMap.cameraY, (byte)6, (byte)6, (byte)-5, (byte)5, (byte)-3, (byte)3, (byte)0, (byte)0);
                // This counts only while the finale ends. At 50 the warning shows, and at 100
                // the message starts with a countdown of 220.
                frameCounter++;
                // At 50 this sets showNotice, and at 100 it starts the 220-tick message.
                if(frameCounter == 50)
                    GameScreen.showNotice = true;
                if(frameCounter == 100)
                {
                    GameScreen.showMessage = true;
                    GameScreen.messageCount = 220;
                }
            }
            break;
        }
    }

    /**
     * Shows text number frameCounter + 15 and sets resultIcon to 256 unless frameCounter is 0. It
     * stops the player in mode 0 and moves it onto this object's position; subPhase 1 marks the
     * object as used.
     */
    private void handOffPlayer()
    {
        GameScreen.setNewText((byte)(frameCounter + 15 & 0xff), 20);
        GameScreen.finished = true;
        GameScreen.resultIcon = frameCounter != 0 ? (short)256 : (short)0;
        subPhase = 1;
        GameEngine.activePlayer.mode = 0;
        GameEngine.activePlayer.setTargetVelocityX(0);
        GameEngine.activePlayer.setVelocityX(0);
        GameEngine.activePlayer.setState((byte)0);
        GameEngine.activePlayer.posX = posX;
        GameEngine.activePlayer.posY = posY;
    }

    // moving platform: picks up the player landing on it and moves him along
    private void carryPlayer()
    {
        // subPhase 0 waits for a landing and subPhase 1 carries; both blocks run in the same call,
        // so a landing is carried at once.
        if(subPhase == 0)
        {
            // A landing needs the player moving down, with x strictly inside pixelX + boxLeft ..
            // pixelX + boxRight and y from pixelY up to, but not including, pixelY + boxBottom.
            if(GameEngine.activePlayer.velocityY > 0 && GameEngine.activePlayer.pixelX > pixelX + boxLeft && GameEngine.activePlayer.pixelX < pixelX + boxRight && GameEngine.activePlayer.pixelY >= pixelY && GameEngine.activePlayer.pixelY < pixelY + boxBottom)
            {
                // 6 sets bits 2 and 4 on the player; bit 2 is the on-ground bit that snapToGround
                // and maybeFall test.
                GameEngine.activePlayer.flags |= 6;
                GameEngine.activePlayer.pixelY = pixelY;
                GameEngine.activePlayer.posY = GameEngine.activePlayer.pixelY << 4;
                GameEngine.activePlayer.velocityY = 0;
                GameEngine.activePlayer.carriedBy = this;
                GameEngine.activePlayer.onPlatform = true;
                subPhase = 1;
            } else
            {
                target = null;
            }
        }
        // Bounds are inclusive during a ride but strict on landing; the ride ends when the player
        // moves up or leaves the box sideways.
        if(subPhase == 1)
            if(GameEngine.activePlayer.velocityY < 0 || GameEngine.activePlayer.pixelX < pixelX + boxLeft || GameEngine.activePlayer.pixelX > pixelX + boxRight)
            {
                GameEngine.activePlayer.carriedBy = null;
                GameEngine.activePlayer.onPlatform = false;
                GameEngine.activePlayer.flags &= -7;
                subPhase = 0;
                target = null;
            } else
            {
                // The player is pinned to the platform top, moved by the platform's own velocity
                // in 1/16-pixel units, and its pixel values are rebuilt from the shifted
                // positions.
                GameEngine.activePlayer.pixelY = pixelY;
                GameEngine.activePlayer.posY = GameEngine.activePlayer.pixelY << 4;
                GameEngine.activePlayer.posX += velocityX;
                GameEngine.activePlayer.posY += velocityY;
                GameEngine.activePlayer.pixelX = GameEngine.activePlayer.posX >> 4;
                GameEngine.activePlayer.pixelY = GameEngine.activePlayer.posY >> 4;
                GameEngine.activePlayer.velocityY = 0;
            }
    }

    /**
     * Once stage flag objectType - 8 is set, the object deactivates whenever this runs. The first
     * touch raises one cleared counter and its reward, marks them dirty and sets that stage flag;
     * mode 5 sums the three cleared counters.
     */
    private void applyBonus(int i)
    {
        if(GameEngine.isStageFlagSet(objectType - 8))
            active = false;
        if(target == GameEngine.activePlayer && subPhase == 0)
        {
            switch(i)
            {
            case 0:
                GameEngine.easyCleared++;
                GameEngine.gold++;
                GameEngine.easyDirty = true;
                break;

            case 1:
                GameEngine.mediumCleared++;
                GameEngine.score++;
                GameEngine.mediumDirty = true;
                break;

            case 2:
                GameEngine.hardCleared++;
                GameEngine.health++;
                GameEngine.hardDirty = true;
                break;
            }
            subPhase++;
            active = false;
            GameEngine.playSound(3, (byte)3);
            GameEngine.setStageFlag(objectType - 8);
        }
    }
}
