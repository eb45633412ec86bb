/*
 * Holds a moving, animated object and draws it with the Nokia DirectGraphics API. initSprite
 * places the object in a level cell and sets its boxes, frame source and flags. update() then
 * eases velocities toward their targets, moves the object, resolves ground and computes screen
 * coordinates, and paint() draws the current frame with blinking and clipping. Positions are kept
 * in 1/16 pixel, with cells of 12 pixels, and bit 0 of flags (facing left) mirrors both the
 * velocity setters and drawing.
 */
import com.nokia.mid.ui.DirectGraphics;

public class Sprite {
    /**
     * This value is shared by all sprites, but it is set at the start of each paint() before use.
     */
    private static int clipHeight;

    /**
     * ARGB 4444 pixel data, and the offset of the current frame within it, which setFrame
     * computes.
     */
    private short[] frameData;
    private int frameIndex;
    
    public byte imageSet;
    public byte frameNumber;
    public short frameStride;
    public short altFrameStride;
    /**
     * True means frames are stored back to back, each frameWidth * frameHeight pixels. False means
     * they are cut from one sheet with row length frameStride, using rectangles from
     * GameEngine.frameTable.
     */
    private boolean packedFrames;
    
    /**
     * cellX and cellY keep the spawn cell from initSprite; update() never changes them.
     */
    public int screenX, screenY, cellX, cellY;
    /**
     * posX and posY are in 1/16 pixel, and velocities use the same unit per update(); pixelX and
     * pixelY are these values shifted right by 4.
     */
    public int posX, posY;
    public int pixelX, pixelY;
    public int velocityX, velocityY;
    public int targetVelocityX, targetVelocityY;

    public byte hitOffsetX, hitOffsetY;
    public byte boxLeft, boxRight;
    public byte boxTop, boxBottom;
    public short timer;

    public byte slopeRow;
    public byte stance;
    public byte prevStance;
    public byte yOffset;
    
    // битовая маска состояний
    // 0001 - направление хождения влево
    public byte prevFlags;
    /**
     * Besides bit 0, flag value 4 skips ground resolution in update() and the downward target
     * speed in initSprite.
     */
    protected byte flags;

    public byte mode;
    public byte subMode;
    public byte frameCounter;

    public boolean drawable;
    public short clipX, clipY;
    public short frameWidth, frameHeight;
    public boolean visible;
    public boolean active;
    
    public byte kind;

    public byte state;
    public byte phase;
    public byte subPhase;

    public byte returnScript;
    public byte returnPos;
    public byte returnLoopCount;
    public byte savedSubMode;
    public int savedTargetVelocityX;
    public int savedTargetVelocityY;
    public int savedVelocityX;
    public int savedVelocityY;

    public short health;
    public short flashTimer;
    public Sprite target;
    public byte objectType;
    public byte spawnGroup;
    public byte spawnEntry;
    public byte dropType;

    /**
     * A world Y in pixels below which the sprite is not drawn; zero turns this off.
     */
    public int hiddenBelowY;

    public Sprite(byte kind) {
        // packedFrames is still false here, so this reads the first rectangle of sheet 0 in
        // GameEngine.frameTable.
        setFrame(0);
        visible = false;
        prevFlags = 0;
        flags = 0;
        this.kind = kind;
        state = 0;
        phase = 0;
        subPhase = 0;
        timer = 0;
        active = false;
    }

    public void initSprite(byte type, byte phase, byte flags, int mx, int my, byte x, byte y, byte dx, byte dy, byte dx2, byte dy2, byte dx3, byte dy3, byte frameSet, byte objectType, byte spawnGroup, byte spawnEntry, byte dropType, byte frameStride, byte borderStride, short[] frameTable, boolean packedFrames) {
        this.packedFrames = packedFrames;

        // In packed mode the two stride arguments are taken as the frame width and height.
        if (!packedFrames) {
            this.frameStride = (short) frameStride;
            this.altFrameStride = (short) borderStride;
        } else {
            this.frameWidth = (short) frameStride;
            this.frameHeight = (short) borderStride;
        }
        
        this.frameData = frameTable;
        drawable = false;

        yOffset = 0;
        this.dropType = dropType;
        this.spawnGroup = spawnGroup;
        this.spawnEntry = spawnEntry;

        this.objectType = objectType;

        health = 15;

        mode = 0;
        subMode = 0;
        frameCounter = 0;
        
        state = type;
        this.phase = phase;
        subPhase = 0;
        timer = 0;

        flashTimer = 0;
        this.flags = flags;
        
        active = true;
        visible = true;

        // x and y are half-pixel offsets inside the cell. For example, mx 3 and x 10 give ((10 >>
        // 1) + 36) << 4 = 656, which is pixel 41; pixelX is set to 36 first and corrected by
        // update() below.
        posX = ((x >> 1) + mx * 12) << 4;
        posY = ((y >> 1) + my * 12) << 4;
        pixelX = mx * 12;
        pixelY = my * 12;
        cellX = mx;
        cellY = my;

        targetVelocityX = 0;
        velocityX = 0;
        velocityY = 0;
        // Without flag value 4 the target Y speed is 512, which is 32 pixels per update().
        if ((flags & 4) == 0) {
            targetVelocityY = 32 << 4;
        } else {
            targetVelocityY = 0;
        }
        
        // Box and offset values arrive in half pixels and are halved here.
        boxLeft = (byte) (dx2 >> 1);
        boxRight = (byte) (dy2 >> 1);
        boxTop = (byte) (dx3 >> 1);
        boxBottom = (byte) (dy3 >> 1);

        hitOffsetX = (byte) (dx >> 1);
        hitOffsetY = (byte) (dy >> 1);

        target = null;

        this.imageSet = frameSet;

        hiddenBelowY = 0;

        // update() computes the screen coordinates, and it marks the sprite defeated if it spawns
        // outside the camera window.
        update();
    }

    /**
     * Speeds are given for facing right and negated when the sprite faces left.
     */
    public void setTargetVelocityX(int vX) {
        if ((flags & 0x1) == 0x1) {
            targetVelocityX = -vX;
        } else {
            targetVelocityX = vX;
        }
    }

    public void setVelocityX(int vX) {
        if ((flags & 0x1) == 0x1) {
            velocityX = -vX;
        } else {
            velocityX = vX;
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setFrame(int number) {
        frameNumber = (byte) (number & 0xff);

        // For example, 16 x 20 frames put frame 3 at offset 960.
        if (packedFrames) {
            frameIndex = frameWidth * frameHeight * number;
            return;
        }

        // Each sheet frame takes four bytes (x, y, width, height), read unsigned and halved; frame
        // 2 uses bytes 8 to 11.
        number <<= 2;
        
        this.clipX = (short) ((GameEngine.frameTable[imageSet][number++] & 0xff) >> 1);
        this.clipY = (short) ((GameEngine.frameTable[imageSet][number++] & 0xff) >> 1);
        
        this.frameWidth = (short) ((GameEngine.frameTable[imageSet][number++] & 0xff) >> 1);
        this.frameHeight = (short) ((GameEngine.frameTable[imageSet][number] & 0xff) >> 1);

        frameIndex = frameStride * clipY + clipX;
    }

    /**
     * Because subMode and phase are reset, a caller must set them after this call, as EnemySprite
     * does with subMode 99 and phase 3.
     */
    public void setState(byte nstate) {
        state = nstate;
        phase = 0;
        subPhase = 0;
        subMode = 0;
    }

    public void update() {
        // сохраняем предыдущее состояние (в частности - смотрит ли влево)
        prevFlags = flags;
        
        // Velocity moves toward its target by 4 per call in X and 10 in Y, without overshooting.
        // For example, velocityX 10 with a target of 0 goes 6, 2, 0.
        if (velocityX > targetVelocityX) {
            velocityX -= 4;
            if (velocityX < targetVelocityX) {
                velocityX = targetVelocityX;
            }
        } else if (velocityX < targetVelocityX) {
            velocityX += 4;
            if (velocityX > targetVelocityX) {
                velocityX = targetVelocityX;
            }
        }
        if (velocityY > targetVelocityY) {
            velocityY -= 10;
            if (velocityY < targetVelocityY) {
                velocityY = targetVelocityY;
            }
        } else if (velocityY < targetVelocityY) {
            velocityY += 10;
            if (velocityY > targetVelocityY) {
                velocityY = targetVelocityY;
            }
        }

        posX += velocityX;
        posY += velocityY;
        pixelX = posX >> 4;
        pixelY = posY >> 4;

        if ((flags & 0x4) == 0) {
            GameEngine.screen.resolveGround(this);
        }

        // A left-facing frame is mirrored, so the anchor is measured from its right edge.
        if ((flags & 0x01) == 0x01) {
            screenX = 6 + (posX >> 4) - LevelMap.cameraX - (frameWidth - hitOffsetX);
        } else {
            screenX = 6 + (posX >> 4) - LevelMap.cameraX - hitOffsetX;
        }
        screenY = 16 + (posY >> 4) - LevelMap.cameraY - hitOffsetY;

        // A sprite more than 60 pixels left of or above the camera, or more than 192 pixels right
        // or 168 below it, is removed.
        if (pixelX < LevelMap.cameraX - 60 || pixelX > LevelMap.cameraX + 192
          || pixelY < LevelMap.cameraY - 60 || pixelY > LevelMap.cameraY + 168) {
            LevelMap.markDefeated(this);
        }
    }

    public void paint(DirectGraphics gfx) {
        if (!drawable) {
            return;
        }

        // анимация мерцания
        if (flashTimer != 0) {
            // Frames with an odd flashTimer are skipped, which makes the sprite blink. Any value
            // of 254 or more keeps blinking forever, because 253 is reset to 255.
            flashTimer--;
        }
        if (flashTimer == 253) {
            flashTimer = 255;
        }

        // для обрезки отображения "под фигурой"
        clipHeight = frameHeight;
        // The frame top is pixelY - hitOffsetY. At or below hiddenBelowY nothing is drawn;
        // otherwise only the rows above it are drawn. For example, top 100, hiddenBelowY 108 and
        // height 20 give clipHeight 8.
        if (hiddenBelowY != 0) {
            if (hiddenBelowY <= pixelY - hitOffsetY) {
                return;
            }

            if (hiddenBelowY >= pixelY - hitOffsetY) {
                clipHeight = hiddenBelowY - (pixelY - hitOffsetY);
                if (clipHeight > frameHeight) {
                    clipHeight = frameHeight;
                }
            }
        }

        if (!visible
          || (flashTimer & 1) != 0) {
            return;
        }

        // The scan length is frameWidth for packed frames and frameStride for a sheet, and bit 0
        // chooses a horizontal flip.
        if (packedFrames) {
            if ((flags & 0x01) == 0x01) {
                gfx.drawPixels(
                  frameData,
                  true,
                  frameIndex,
                  frameWidth,
                  screenX,
                  screenY,
                  frameWidth,
                  clipHeight,
                  DirectGraphics.FLIP_HORIZONTAL,
                  DirectGraphics.TYPE_USHORT_4444_ARGB);
            } else {
                gfx.drawPixels(
                  frameData,
                  true,
                  frameIndex,
                  frameWidth,
                  screenX,
                  screenY,
                  frameWidth,
                  clipHeight,
                  0x0,
                  DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
        } else {
            if ((flags & 0x01) == 0x01) {
                gfx.drawPixels(
                  frameData,
                  true,
                  frameIndex,
                  frameStride,
                  screenX,
                  screenY,
                  frameWidth,
                  clipHeight,
                  DirectGraphics.FLIP_HORIZONTAL,
                  DirectGraphics.TYPE_USHORT_4444_ARGB);
            } else {
                gfx.drawPixels(
                  frameData,
                  true,
                  frameIndex,
                  frameStride,
                  screenX,
                  screenY,
                  frameWidth,
                  clipHeight,
                  0x0,
                  DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
        }

    }
}
