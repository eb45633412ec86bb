/**
 * Drives one enemy per frame. act() first runs the sprite's script through GameEngine, then
 * branches on mode to steer the enemy toward or away from the active player and to raise or clear
 * flag values such as 8 and 4. It then settles any contact marked by flag value 16 together with
 * target. endAttack settles a contact by knocking the player back and starting a script;
 * endAttackWithShot does it by cutting the player's energy directly. When the player is not hurt,
 * the enemy is hurt instead through applyDamage, which can put it into a death state with subMode
 * 99 and spawn a drop. tmpDeltaX and tmpDeltaY are static scratch values shared by all enemies,
 * and they only hold meaning within one call.
 */
public class EnemySprite extends Sprite {
    static int tmpDeltaX, tmpDeltaY;

    public EnemySprite(byte type) {
        super(type);
    }

    /**
     * The script runs before anything else, so a script that deactivates the sprite stops all mode
     * handling for this frame.
     */
    public void act() {
    GameEngine.runScript(this);
    
    if (!active) {
        return;
    }

    // mode selects the behaviour; any mode not listed here does nothing after the script.
    switch (mode) {
    case 0:
        endAttack((byte) 4, (byte)5);
        break;
    case 11:
        // A requested flush removes this sprite at once and skips the contact handling below.
        if (GameScreen.flushRequested) {
            LevelMap.markDefeated(this);
            return;
        }
        // In subMode 1, flashTimer is set to 32 after 30 frames. paint() counts it down, and the
        // sprite is removed below when it reaches 1.
        if (subMode == 1) {
            frameCounter++;
            if (frameCounter == 30) {
                flashTimer = 32;
            }

            tmpDeltaX = GameEngine.activePlayer.posX - posX;
            tmpDeltaX = tmpDeltaX >> 3;
            // The horizontal speed is never smaller than 24 in size and jumps to 56 when the
            // player is far away, so before noise it is -56, -24, 24 or 56. For example, a gap of
            // 400 gives 400 >> 3 = 50, which becomes 56.
            if (tmpDeltaX > 24) {
                tmpDeltaX = 56;
            } else if (tmpDeltaX < -24) {
                tmpDeltaX = -56;
            } else {
                if (tmpDeltaX >= 0 && tmpDeltaX < 24) {
                    tmpDeltaX = 24;
                } else if (tmpDeltaX < 0 && tmpDeltaX > -24) {
                    tmpDeltaX = -24;
                }
            }
            // nextInt() % 8 lies in -7..7, so the speed wobbles around the chosen value. The
            // vertical speed below is clamped to ±20 and gets noise in -23..23.
            targetVelocityX = tmpDeltaX + MHJR.random.nextInt() % 8;

            tmpDeltaX = GameEngine.activePlayer.posY + GameEngine.activePlayer.boxTop - posY;
            tmpDeltaX = tmpDeltaX >> 3;
            if (tmpDeltaX > 20) {
                tmpDeltaX = 20;
            } else if (tmpDeltaX < -20) {
                tmpDeltaX = -20;
            }
            targetVelocityY = tmpDeltaX + MHJR.random.nextInt() % 24;
        }
        // An energyLoss of 0xFF means contact never damages this enemy; it can only hurt the
        // player.
        endAttackWithShot((byte) -20, (byte)0xff, false);
        if (flashTimer == 1) {
            flashTimer = 1;
            LevelMap.markDefeated(this);
        }
        break;
    case 12:
        // Each branch moves subMode on (1 to 2, 3 to 4), so the text, result icon and flag are set
        // once per transition.
        if (GameScreen.finaleStarted) {
            flags |= 8;
        }
        if (subMode == 1) {
            GameScreen.setNewText((byte) 15, 20);
            GameScreen.finished = true;
            subMode = 2;
            GameScreen.resultIcon = 0;
        }
        if (subMode == 3) {
            GameScreen.setNewText((byte) 29, 20);
            GameScreen.finished = true;
            subMode = 4;
            GameScreen.resultIcon = 64 << 2;
            GameScreen.finaleEnding = true;
            GameEngine.setFlag(189);
        }
        break;
    case 1:
        // subMode 0 chases the player. Horizontal speed is clamped to ±28 and raised to at least
        // 24 in size, so it stays within 24..28 either way; vertical speed is clamped to ±20.
        if (subMode == 0) {
            tmpDeltaX = GameEngine.activePlayer.posX - posX;
            tmpDeltaX = tmpDeltaX >> 3;
            if (tmpDeltaX > 28) {
                tmpDeltaX = 28;
            } else if (tmpDeltaX < -28) {
                tmpDeltaX = -28;
            } else {
                if (tmpDeltaX >= 0 && tmpDeltaX < 24) {
                    tmpDeltaX = 24;
                } else if (tmpDeltaX < 0 && tmpDeltaX > -24) {
                    tmpDeltaX = -24;
                }
            }
            targetVelocityX = tmpDeltaX;
            tmpDeltaX = GameEngine.activePlayer.posY + GameEngine.activePlayer.boxTop - posY;
            tmpDeltaX = tmpDeltaX >> 3;
            if (tmpDeltaX > 20) {
                tmpDeltaX = 20;
            } else if (tmpDeltaX < -20) {
                tmpDeltaX = -20;
            }
            targetVelocityY = tmpDeltaX;
            
            // Contact with the player makes the enemy bounce up and away. setState resets subMode
            // to 0 and phase to 0.
            if ((flags & 0x10) != 0 && target == GameEngine.activePlayer) {
                targetVelocityY = -20;
                targetVelocityX = -targetVelocityX;

                setState((byte) 3);
            }

            // удалились от начальной клетки больше чем на 10 клеток - разворачиваемся
            tmpDeltaX = pixelX / 12 - cellX;
            tmpDeltaY = pixelY / 12 - cellY;

            // cellX and cellY hold the spawn cell, so moving more than 10 cells in either axis
            // sends the sprite back toward it at 20 per axis. For example, being 11 cells to the
            // right gives tmpDeltaX 11 and a target X speed of -20.
            if (tmpDeltaX > 10 || tmpDeltaY > 10 || tmpDeltaX < -10 || tmpDeltaY < -10) {
                setState((byte) 3);
                phase = 3;
                targetVelocityY = tmpDeltaY < 0 ? 20 : -20;
                targetVelocityX = tmpDeltaX < 0 ? 20 : -20;
            }
        }
        // applyTileEffect may change stance. Stances 1 to 3 reverse the sprite unless it is dying
        // (99) or in subMode 1.
        GameEngine.screen.applyTileEffect(this);
        if (subMode != 99 && subMode != 1) {
            if (stance == 1 || stance == 2 || stance == 3) {
                targetVelocityY = -targetVelocityY;
                targetVelocityX = -targetVelocityX;

                setState((byte) 3);
                phase = 3;
            }
        }

        // Bit 0 is the facing-left bit that Sprite uses for mirroring; here a speed of zero counts
        // as facing right.
        if (velocityX < 0) {
            flags = (byte) (flags | 1);
        } else {
            flags &= ~1;
        }
        endAttack((byte) 4, (byte)5);
        break;
    case 8:
    case 6:
        // subMode 5 waits until pixelY reaches the player's, then sets 8 and moves to subMode 4.
        // While it waits, contact is not settled.
        if (subMode == 5 && health >= 0) {
            if (pixelY >= GameEngine.activePlayer.pixelY) {
                flags |= 8;
                subMode = 4;
                break;
            } else {
                break;
            }
        } else if (subMode == 4) {
            // Sets 8 when the player is behind the sprite: to the right while it faces left, or to
            // the left while it faces right.
            subMode = 0;
            tmpDeltaX = GameEngine.activePlayer.posX - posX;

            if (tmpDeltaX > 0 && (flags & 1) != 0 || tmpDeltaX < 0 && (flags & 1) == 0) {
                flags |= 8;
            }
        } else if (subMode == 0 && (flags & 2) != 0) {
            // When flag value 2 is set, flag value 64 decides between clearing 8 and switching to
            // state 17.
            if ((flags & 64) != 0) {
                flags &= 0xf7;
            } else {
                setState((byte) 17);
            }
        } else if (subMode == 1 && velocityY > -70) {
            flags |= 8;
        } else if (subMode == 2 && timer < 12) {
            flags |= 8;
        }
        // In subMode 3 no contact is settled, so the contact bit and target stay set.
        if (subMode != 3) {
            endAttackWithShot((byte) -20, (byte)20, false);
        }
        break;
    case 4:
        endAttack((byte) 14, (byte)15);
        break;
    case 5:
        // In subMode 4, contact is settled only once posY is below the player's posY; until then
        // the break skips endAttack.
        if (subMode == 4) {
            if (posY < GameEngine.activePlayer.posY) {
                flags |= 8;
            } else {
                break;
            }
        }
        if (subMode == 1) {
            tmpDeltaX = GameEngine.activePlayer.posX - posX;

            if (tmpDeltaX > 0 && (flags & 1) != 0 || tmpDeltaX < 0 && (flags & 1) == 0) {
                flags |= 8;
            }
            subMode = 0;
        }
        endAttack((byte) 14, (byte)15);
        break;
    case 7:
        // subMode 1 is used up here, so one enemy of type 58 is spawned per transition, in the row
        // above. For example, pixelY 60 gives row (60 - 12) / 12 = 4.
        if (subMode == 1)  {
            subMode--;
            GameEngine.screen.spawnEnemy(58, pixelX / 12, (pixelY - 12) / 12, false);
        }
        break;
    case 10:
        if (subMode == 0) {
            tmpDeltaX = GameEngine.activePlayer.posX - posX;
            tmpDeltaX = tmpDeltaX >> 3;
            if (tmpDeltaX > 28) {
                tmpDeltaX = 28;
            } else if (tmpDeltaX < -28) {
                tmpDeltaX = -28;
            } else {
                if (tmpDeltaX >= 0 && tmpDeltaX < 24) {
                    tmpDeltaX = 24;
                } else if (tmpDeltaX < 0 && tmpDeltaX > -24) {
                    tmpDeltaX = -24;
                }
            }
            targetVelocityX = tmpDeltaX;
            // Unlike case 1, boxTop is shifted into 1/16-pixel units before it is added.
            tmpDeltaX = GameEngine.activePlayer.posY + (GameEngine.activePlayer.boxTop << 4) - posY;
            tmpDeltaX = tmpDeltaX >> 3;
            if (tmpDeltaX > 20) {
                tmpDeltaX = 20;
            } else if (tmpDeltaX < -20) {
                tmpDeltaX = -20;
            }
            targetVelocityY = tmpDeltaX;

            // удалились от начальной клетки больше чем на 10 клеток - разворачиваемся
            tmpDeltaX = pixelX / 12 - cellX;
            tmpDeltaY = pixelY / 12 - cellY;

            // Same leash as mode 1, but it switches to state 30 and returns at 10 rather than 20
            // vertically.
            if (tmpDeltaX > 10 || tmpDeltaY > 10 || tmpDeltaX < -10 || tmpDeltaY < -10) {
                setState((byte) 30);
                
                targetVelocityY = tmpDeltaY < 0 ? 10 : -10;
                targetVelocityX = tmpDeltaX < 0 ? 20 : -20;
            }
        } else if (subMode == 1) {
            // Zeroing both current and target speeds freezes the sprite, since update() eases
            // toward the targets.
            velocityY = targetVelocityY = velocityX = targetVelocityX = 0;
        }

        // Unlike mode 1, a speed of zero leaves the facing bit as it was.
        if (velocityX < 0) {
            flags |= 1;
        } else if (velocityX > 0) {
            flags &= ~1;
        }
        endAttackWithShot((byte) -20, (byte)27, false);
        // On frame 15, flag value 4 is cleared, and 8 is raised if 2 is set.
        if (frameCounter == 15) {
            flags &= 0xfb;
            if ((flags & 2) != 0) {
                flags |= 8;
            }
        }
        break;
    case 2:
        // makeShot is true here, so a killing hit sets flag value 4.
        if (subMode == 1 && (flags & 2) != 0) {
            flags &= 0xf7;
        } else if (subMode == 1 && velocityY > -70) {
            flags |= 8;
        } else if (subMode == 2 && timer < 12) {
            flags |= 8;
        }

        endAttackWithShot((byte) -20, (byte)10, true);
        break;
    case 3:
        // subMode 3 runs the player-behind check once and returns to subMode 0 before the tests
        // below.
        if (subMode == 3) {
            tmpDeltaX = GameEngine.activePlayer.posX - posX;

            if (tmpDeltaX > 0 && (flags & 1) != 0 || tmpDeltaX < 0 && (flags & 1) == 0) {
                flags |= 8;
            }
            subMode = 0;
        }
        if (subMode == 1 && (flags & 2) != 0) {
            flags &= 0xf7;
        } else if (subMode == 1 && velocityY > -70) {
            flags |= 8;
        } else if (subMode == 2 && timer < 12) {
            flags |= 8;
        }

        endAttackWithShot((byte) -20, (byte)10, true);
        break;
    case 9:
        // Mode 9 has mode 10's contact handling and frame-15 check, but no movement.
        endAttackWithShot((byte) -20, (byte)27, false);
        if (frameCounter == 15) {
            flags &= 0xfb;
            if ((flags & 2) != 0) {
                flags |= 8;
            }
        }
        break;
    }
}

    /**
     * If the player is the target, is not in mode 10, is not flashing, and the sprite is not
     * already in state influence, the player is knocked back and script influence starts.
     * Otherwise the enemy takes the hit, and energyLoss becomes its death state.
     */
    private void endAttack(byte influence, byte energyLoss) {
        // While a message or quit prompt is shown nothing is settled, so flag value 16 and target
        // survive until it closes.
        if (GameScreen.showMessage || GameScreen.quitPrompt) {
            return;
        }

        if ((flags & 16) != 0 && subMode != 99) {
            if (state != influence && GameEngine.activePlayer.mode != 10 && GameEngine.activePlayer.flashTimer == 0 && target == GameEngine.activePlayer) {
                GameEngine.activePlayer.knockBack();
                GameEngine.enterScript(this, influence);

                GameEngine.playSound(2, (byte) 2);
            } else {
                applyDamage(energyLoss);
            }
        }
        // Clearing 16 and target after each call makes every contact count only once.
        flags &= 0xef;
        target = null;
    }

    /**
     * Unlike endAttack, the player loses influence energy directly and no state check is made. A
     * killing hit sets flag value 4 when makeShot is true.
     */
    private void endAttackWithShot(int influence, byte energyLoss, boolean makeShot) {
        if (GameScreen.showMessage || GameScreen.quitPrompt) {
            return;
        }

        if ((flags & 16) != 0 && subMode != 99) {
            if (GameEngine.activePlayer.mode != 10 && GameEngine.activePlayer.flashTimer == 0 && target == GameEngine.activePlayer) {
                GameEngine.activePlayer.knockBack();
                GameEngine.activePlayer.adjustEnergy(influence);

                GameEngine.playSound(2, (byte) 2);
            } else {
                if (energyLoss != (byte)0xFF) {
                    if (applyDamage(energyLoss)) {
                        if (makeShot) {
                            flags |= 4;
                        }
                    }
                }
            }
        }
        flags &= 0xef;
        target = null;
    }
    /**
     * Returns true only on the killing hit, and negative health ignores further hits. Damage
     * happens only when the target has flag value 32, at 20 per hit, so the health of 15 from
     * initSprite ends at the first hit (15 - 20 = -5). This reads target.flags, so target must be
     * set.
     */
    private boolean applyDamage(byte energyLoss) {
        if (health < 0) {
            return false;
        }
        if ((target.flags & 32) != 0) {
            health -= 20;
            flashTimer = 30;
            if (health < 0 && subMode != 99) {
                flashTimer = 0;
                // setState clears subMode, so 99 is set after it to mark the sprite as dying.
                setState(energyLoss);

                subMode = 99;
                GameEngine.playSound(2, (byte) 2);

                if (dropType == 0) {
                    // dropType 0 rolls 0..99: 0-84 spawns 59 (85%), 85-97 spawns 60 (13%), and
                    // 98-99 spawns 61 (2%). A dropType of 0xFF spawns nothing.
                    tmpDeltaX = Math.abs(MHJR.random.nextInt() % 100);
                    if (tmpDeltaX < 85) {
                        GameEngine.screen.spawnTrigger(59, pixelX / 12, pixelY / 12, false);
                    } else if (tmpDeltaX < 98) {
                        GameEngine.screen.spawnTrigger(60, pixelX / 12, pixelY / 12, false);
                    } else {
                        GameEngine.screen.spawnTrigger(61, pixelX / 12, pixelY / 12, false);
                    }
                } else if (dropType != (byte)0xFF) {
                    GameEngine.screen.spawnTrigger(dropType, pixelX / 12, pixelY  / 12, false);
                }
                return true;
            }
        }
        return false;
    }
}
