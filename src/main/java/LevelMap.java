/*
 * Holds one level's tile grid and spawn lists, and runs the camera, ground collision, tile drawing
 * and two sprite pools over them. The constructor reads the level bytes and the tile attribute
 * table, and createPools must run before updatePools, drawPools or any spawn call, since those
 * index the pools. The static cameraX/cameraY set by updateCamera feed activateInRange, which
 * spawns map entries near the view, and drawTiles, which paints the visible grid. resolveGround
 * snaps sprites to slopes through tileAt and tileSlope. spawnData is static so markDefeated can
 * mark an entry for respawn without an instance.
 */
import com.nokia.mid.ui.DirectGraphics;

public class LevelMap {
   /**
    * Top-left of the view in map pixels, shared through these statics; updateCamera clamps it to
    * 0..pixelWidth-116 and 0..pixelHeight-95.
    */
   public static int cameraX;
   public static int cameraY;
   private int mapWidth;
   private int mapHeight;
   public int pixelWidth;
   public int pixelHeight;
   /**
    * One-shot vertical offset added to the next camera focus and then cleared; the constructor
    * also clears it.
    */
   public static short scrollBias;
   public short spawnColumn;
   public short spawnRow;
   /**
    * Tile ids in row-major order, read as unsigned: the tile at column c, row r is tiles[c + r *
    * mapWidth].
    */
   public byte[] tiles;
   /**
    * Attribute word per tile id; tileAt returns 0 for ids past its end. Bits 0-4 give the surface
    * height base, bits 5-7 the slopeTable row, bits 9-11 the stance, bits 12-14 the slopeSteps
    * index, and bit 15 mirrors the slope.
    */
   public short[] tileAttrs;
   public short spawnGroupCount;
   /**
    * Two shorts per group: the group's tile column, then its number of entries. activateInRange
    * expects the columns to ascend.
    */
   public short[] spawnHeaders;
   /**
    * Per group, three shorts per entry: tile row, object type and a state where 0 lets the entry
    * spawn and 1 holds it back. The activate methods expect rows to ascend within a group.
    */
   public static short[][] spawnData;
   /**
    * Tile pixels, 144 shorts (12 by 12) per tile id, drawn by drawTiles.
    */
   public short[] tileImage;
   int focusX;
   int focusY;
   int focusOffsetX;
   int stepX;
   int stepY;
   int maxStep;
   static int surfaceHeight;
   /**
    * tileAt leaves the clamped lookupColumn and tileRow here; resolveGround reads tileRow after
    * each lookup to place the tile's top edge.
    */
   static int tileValue;
   static int lookupColumn;
   static int tileRow;
   /**
    * Pixel offsets from a tile's top, chosen by attribute bits 12-14, that set hiddenBelowY in
    * resolveGround.
    */
   private static final byte[] slopeSteps = new byte[]{0, -4, 8};
   private final int jumpHeight = 31;
   private final int slopeMaskHigh = 224;
   private final int flagShift = 5;
   private final int slopeMaskFlip = 3584;
   private final int edgeMask = 9;
   private final int slopeFlag = 512;
   private final int slopeFlagUp = 1024;
   private final int slopeFlagDown = 1536;
   private final int slopeTypeMask = 28672;
   private final int tileSize = 12;
   private final int flipFlag = '耀';
   /**
    * Eight ramps of 12 columns each, from flat (row 0) to one pixel per column (row 7); tileSlope
    * picks the row by attribute bits 5-7.
    */
   private static final byte[][] slopeTable = new byte[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1}, {0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2}, {0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3}, {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5}, {0, 0, 1, 2, 2, 3, 4, 4, 5, 6, 6, 7}, {0, 1, 2, 3, 3, 4, 5, 6, 7, 7, 8, 9}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}};
   int colIndex;
   int rowIndex;
   int tileId;
   int tileIndex;
   int tileColumn;
   int tileRowIdx;
   int rowStart;
   int drawX;
   int drawY;
   int drawStartX;
   private EnemySprite[] enemyPool;
   private TriggerTile[] triggerPool;
   int aLeft;
   int aRight;
   int aTop;
   int aBottom;
   int bLeft;
   int bRight;
   int bTop;
   int bBottom;
   /**
    * poolIndex through dataIndex are loop and spawn state shared by updatePools and the activate
    * methods; spawnTrigger and spawnEnemy read currentSlot and dataIndex to tag a sprite with its
    * spawn entry.
    */
   int poolIndex;
   int startCol;
   int startRow;
   int endCol;
   int endRow;
   int currentSlot;
   int spawnType;
   int spawnBase;
   int headerIndex;
   int dataIndex;

   public LevelMap(String mapName, int levelNumber, boolean bonusLevel, int spawnId, short[] tileImage) {
      System.gc();
      this.tileImage = tileImage;
      scrollBias = 0;
      // The level file is named l plus the number, or b plus it for a bonus level. Layout: width
      // byte, height byte, width*height tile bytes, a group count byte, two bytes per group
      // header, then two bytes (row, type) per entry, all read unsigned.
      byte[] data = GameEngine.loadBytes((!bonusLevel?"l":"b") + levelNumber);

      int pos = 0;
      ++pos;
      this.mapWidth = data[0] & 255;
      ++pos;
      this.mapHeight = data[1] & 255;
      this.pixelWidth = this.mapWidth * 12;
      this.pixelHeight = this.mapHeight * 12;
      this.tiles = new byte[this.mapWidth * this.mapHeight];

      for(int i = 0; i < this.tiles.length; ++i) {
         this.tiles[i] = data[pos++];
      }

      this.spawnGroupCount = (short)(data[pos++] & 255);
      this.spawnHeaders = new short[this.spawnGroupCount << 1];
      spawnData = new short[this.spawnGroupCount][];

      int group = 0;

      while(group < this.spawnGroupCount << 1) {
         this.spawnHeaders[group++] = (short)(data[pos++] & 255);
         this.spawnHeaders[group++] = (short)(data[pos++] & 255);
      }

      // Entries are read in group order after all headers, so each count is known in advance;
      // every two file bytes become a three-short entry whose spawn state starts at 0. Example: a
      // header count of 2 takes 4 file bytes and gives a 6-short array.
      for(group = 0; group < this.spawnGroupCount; ++group) {
         spawnData[group] = new short[this.spawnHeaders[(group << 1) + 1] * 3];
         int entry = 0;

         while(entry < this.spawnHeaders[(group << 1) + 1] * 3) {
            spawnData[group][entry++] = (short)(data[pos++] & 255);
            spawnData[group][entry++] = (short)(data[pos++] & 255);
            // The entry whose type equals spawnId gives the start point: spawnColumn is its group's
            // column and spawnRow its row. If several entries match, the last one wins.
            if(spawnData[group][entry - 1] == spawnId) {
               this.spawnColumn = this.spawnHeaders[group << 1];
               this.spawnRow = spawnData[group][entry - 2];
            }

            spawnData[group][entry++] = 0;
         }
      }

      // The attribute table comes from mapName plus .cl, independent of levelNumber.
      this.tileAttrs = GameEngine.loadShorts(mapName + ".cl");
   }

   public void updateCamera(Sprite sprite, boolean snap) {
      // The camera holds still while the activePlayer sprite is in mode 10, unless snap forces a
      // jump.
      if(sprite != GameEngine.activePlayer || sprite.mode != 10 || snap) {
         // Flag bit 0 picks the horizontal lead: the focus places the sprite 87 pixels from the
         // view's left edge with the bit set, 29 without.
         if((sprite.flags & 1) == 1) {
            this.focusOffsetX = 87;
         } else {
            this.focusOffsetX = 29;
         }

         this.focusX = sprite.pixelX - this.focusOffsetX;
         // scrollBias is consumed here, so a value set before a call shifts only that one focus.
         this.focusY = sprite.pixelY - 62 + scrollBias;
         scrollBias = 0;
         if(snap) {
            cameraX = this.focusX;
            cameraY = this.focusY;
         } else {
            if(Math.abs(sprite.velocityX) < 10) {
               this.maxStep = 6;
            } else {
               this.maxStep = 12;
            }

            // Non-snap moves cover half the remaining distance, capped at maxStep horizontally and
            // 16 vertically. Example: slow sprite, focusX 140, cameraX 100: 40 >> 1 = 20, capped
            // to 6, so cameraX becomes 106. The arithmetic shift rounds down, so a gap of -3 gives
            // a step of -2 and a gap of 1 gives 0.
            this.stepX = this.focusX - cameraX >> 1;
            this.stepY = this.focusY - cameraY >> 1;
            if(this.stepX > this.maxStep) {
               this.stepX = this.maxStep;
            } else if(this.stepX < -this.maxStep) {
               this.stepX = -this.maxStep;
            }

            if(this.stepY > 16) {
               this.stepY = 16;
            } else if(this.stepY < -16) {
               this.stepY = -16;
            }

            cameraX += this.stepX;
            cameraY += this.stepY;
         }

         if(cameraX < 0) {
            cameraX = 0;
         } else if(cameraX > this.pixelWidth - 116) {
            cameraX = this.pixelWidth - 116;
         }

         if(cameraY < 0) {
            cameraY = 0;
         } else if(cameraY > this.pixelHeight - 95) {
            cameraY = this.pixelHeight - 95;
         }

      }
   }

   public void applyTileEffect(Sprite sprite) {
      // Reads the tile at the sprite's own point and stores attribute bits 9-11 as its stance,
      // without moving the sprite.
      tileValue = this.tileAt(sprite, 0);
      sprite.stance = (byte)((tileValue & 3584) >> 9);
   }

   /**
    * Column and row are clamped into the map, so points off any edge read the nearest border tile;
    * Java division truncates toward zero, so x = -5 also maps to column 0. Ids with no attribute
    * entry yield 0, which no branch of resolveGround treats as solid.
    */
   private int tileAt(Sprite sprite, int offset) {
      lookupColumn = sprite.pixelX / 12;
      tileRow = (sprite.pixelY + offset) / 12;
      if(lookupColumn < 0) {
         lookupColumn = 0;
      }

      if(tileRow < 0) {
         tileRow = 0;
      }

      if(lookupColumn >= this.mapWidth) {
         lookupColumn = this.mapWidth - 1;
      }

      if(tileRow >= this.mapHeight) {
         tileRow = this.mapHeight - 1;
      }

      return (this.tiles[lookupColumn + tileRow * this.mapWidth] & 255) >= this.tileAttrs.length?0:this.tileAttrs[this.tiles[lookupColumn + tileRow * this.mapWidth] & 255];
   }

   public void resolveGround(Sprite sprite) {
      sprite.prevStance = sprite.stance;
      sprite.hiddenBelowY = 0;

      try {
         // timer stays 13 while rising; while falling it ends as 12 after a non-ground tile, 0 on
         // landing, or the pixel gap to a surface still below the feet.
         sprite.timer = 13;
         // Rising sprites test only the tile at their head (pixelY + boxTop); stance-2 tiles act
         // as ceilings there, and any other tile clears grounded flag bit 1.
         if(sprite.velocityY < 0) {
            tileValue = this.tileAt(sprite, sprite.boxTop);
            if((tileValue & 3584) == 1024) {
               surfaceHeight = this.tileSlope(sprite.pixelX, tileValue);
               // Example: tileRow 5 and a ceiling height of 8 put the underside at 68; a head at
               // 66 is pushed to 68 and velocityY zeroed, a head at 70 is left alone.
               if(tileRow * 12 + surfaceHeight >= sprite.pixelY + sprite.boxTop) {
                  sprite.pixelY = tileRow * 12 + surfaceHeight - sprite.boxTop;
                  sprite.posY = sprite.pixelY << 4;
                  sprite.velocityY = 0;
               }
            } else {
               sprite.flags &= -3;
            }
         } else {
            // Sinking or still sprites probe the rows 12 pixels above, at and 12 below their feet,
            // top first, and stop at the first tile with a surface in their column.
            int offset = -12;

            do {
               tileValue = this.tileAt(sprite, offset);
               // Ground is stance 1, or any stance with bits 9 and 10 both set (3 or 7); stance 2
               // only blocks from below.
               if((tileValue & 3584) == 512 || (tileValue & 1536) == 1536) {
                  surfaceHeight = this.tileSlope(sprite.pixelX, tileValue);
                  // A height of 12 is passed over, so the probe goes on to the next row.
                  if(surfaceHeight != 12) {
                     // Example: tileRow 10 and height 4 put the surface at 124; feet at 126 snap
                     // up to 124, set flag bit 1 and timer 0, while feet at 120 leave a gap of 4
                     // in timer.
                     if(tileRow * 12 + surfaceHeight <= sprite.pixelY) {
                        sprite.pixelY = tileRow * 12 + surfaceHeight;
                        sprite.posY = sprite.pixelY << 4;
                        sprite.velocityY = 0;
                        sprite.flags |= 2;
                        sprite.timer = 0;
                     } else {
                        sprite.timer = (short)(tileRow * 12 + surfaceHeight - sprite.pixelY);
                        sprite.flags &= -3;
                     }

                     sprite.stance = (byte)((tileValue & 3584) >> 9);
                     sprite.slopeRow = (byte)((tileValue & 224) >> 5);
                     if((sprite.stance == 0 || sprite.stance == 3) && slopeSteps[(byte)((tileValue & 28672) >> 12)] != 0) {
                        sprite.hiddenBelowY = tileRow * 12 + slopeSteps[(byte)((tileValue & 28672) >> 12)];
                        break;
                     }
                     break;
                  }
               } else {
                  sprite.flags &= -3;
                  sprite.timer = 12;
               }

               offset += 12;
            } while(offset != 24);
         }
      } catch (Exception e) {
         // ignore
      }

      // Exceptions inside the probe are swallowed, so this still runs with whatever was set so
      // far. Flag bit 6 makes spawnAt fire once on entering such a tile: it stays set while
      // hiddenBelowY is nonzero and clears as soon as a call finds none.
      if(sprite.hiddenBelowY != 0) {
         if((sprite.flags & 64) == 0) {
            this.spawnAt(sprite.pixelX, sprite.hiddenBelowY);
         }

         sprite.flags |= 64;
      } else {
         sprite.flags &= -65;
      }

   }

   // Height of the tile surface at the given x, from the slope bits of the tile attribute.
   public int tileSlope(int x, int attr) throws Exception {
      int height;
      int column = x % 12;
      // The low five bits shift the ramp, so base runs from -12 (value 0) to 19 (value 31); bit 15
      // reads the ramp right to left. Example: bits 0-4 = 12, ramp row 7, x = 30 gives column 6
      // and height 0 + 6 = 6; with bits 0-4 = 18 the sum 12 stays at the cap of 12.
      int base = -12 + (byte)(attr & 31);
      if((attr & '耀') == 0) {
         height = base + slopeTable[(attr & 224) >> 5][column];
      } else {
         height = base + slopeTable[(attr & 224) >> 5][11 - column];
      }

      if(height < 0) {
         height = 0;
      }

      if(height >= 12) {
         height = 12;
      }

      // For stance 2 the height is turned over as 12 minus it, so 3 becomes 9.
      if((attr & 3584) == 1024) {
         height = 12 - height;
      }

      return height;
   }

   public void drawTiles(DirectGraphics graphics) {
      // The first tile drawn is the one under the camera's top-left; the partial-tile offset
      // starts the grid up to 11 pixels left of and above the fixed origin (6, 16). Example:
      // cameraX 30 gives column 2 and drawX -6 + 6 = 0.
      this.tileColumn = cameraX / 12;
      this.tileRowIdx = cameraY / 12;
      this.tileIndex = this.tileColumn + this.tileRowIdx * this.mapWidth;
      this.drawStartX = this.drawX = -(cameraX % 12) + 6;
      this.drawY = -(cameraY % 12) + 16;

      // An exception, such as an index past the end of tiles, ends drawing for this call and is
      // swallowed.
      try {
         // Draws 9 rows of 11 tiles; each row restarts from rowStart plus mapWidth, so columns
         // stay aligned whatever the map width.
         for(this.rowIndex = 0; this.rowIndex < 9; ++this.rowIndex) {
            this.rowStart = this.tileIndex;

            for(this.colIndex = 0; this.colIndex < 11; ++this.tileIndex) {
               this.tileId = this.tiles[this.tileIndex] & 255;
               // Ids 254 and 255 are left undrawn.
               if(this.tileId < 254) {
                  // Each tile's 144 pixels start at 144 * id in tileImage, 12 per scan line, drawn
                  // with transparency on and format 4444.
                  graphics.drawPixels(this.tileImage, true, 144 * this.tileId, 12, this.drawX, this.drawY, 12, 12, 0, 4444);
               }

               ++this.colIndex;
               this.drawX += 12;
            }

            this.drawX = this.drawStartX;
            this.tileIndex = this.rowStart;
            this.tileIndex += this.mapWidth;
            this.drawY += 12;
         }

      } catch (Exception e) {
      }
   }

   public void release() {
      // Drops every array this instance holds, including the static spawnData, so markDefeated and
      // the spawn methods must not run after this.
      this.tiles = null;
      this.spawnHeaders = null;
      spawnData = null;
      this.tileAttrs = null;
      this.enemyPool = null;
      this.triggerPool = null;
      this.tileImage = null;
      System.gc();
   }

   /**
    * spawnTrigger, spawnBullet and obtainTrigger draw from triggerPool (27); spawnEnemy draws from
    * enemyPool (12).
    */
   public void createPools() {
      // Every slot is built up front; spawning later only reinitialises an inactive slot and never
      // allocates.
      this.enemyPool = new EnemySprite[12];

      for(int i = 0; i < this.enemyPool.length; ++i) {
         this.enemyPool[i] = new EnemySprite(GameEngine.enemyScript);
      }

      this.triggerPool = new TriggerTile[27];

      for(int i = 0; i < this.triggerPool.length; ++i) {
         this.triggerPool[i] = new TriggerTile(GameEngine.pickupScript);
      }

   }

   public TriggerTile obtainTrigger() {
      return (TriggerTile)this.findFree(this.triggerPool);
   }

   /**
    * Returns the lowest-index inactive slot, or null when all are active; spawnBullet,
    * spawnTrigger and spawnEnemy then skip the spawn, so a full pool drops new objects.
    */
   private Sprite findFree(Sprite[] pool) {
      for(int i = 0; i < pool.length; ++i) {
         if(!pool[i].active) {
            return pool[i];
         }
      }

      return null;
   }

   /**
    * The box edges are offsets from the sprite. The comparisons are strict, so
    * boxes that only touch do not count. A hit links both sprites and sets flag 16 on each;
    * nothing here clears them.
    */
   private void checkOverlap(Sprite first, Sprite second) {
      this.aLeft = first.pixelX + first.boxLeft;
      this.bLeft = second.pixelX + second.boxLeft;
      this.aRight = first.pixelX + first.boxRight;
      this.bRight = second.pixelX + second.boxRight;
      this.aTop = first.pixelY + first.boxTop;
      this.bTop = second.pixelY + second.boxTop;
      this.aBottom = first.pixelY + first.boxBottom;
      this.bBottom = second.pixelY + second.boxBottom;
      // Example: first spans x 10..20 and second starts at x 19: 20 > 19, so a one-pixel overlap
      // counts; with second starting at 20 it does not. A later hit overwrites target, so the last
      // overlap found in a pass wins.
      if(this.aLeft < this.bRight && this.aRight > this.bLeft && this.aTop < this.bBottom && this.aBottom > this.bTop) {
         first.target = second;
         second.target = first;
         first.flags |= 16;
         second.flags |= 16;
      }

   }

   public void updatePools() {
      // Triggers move first and are tested against the player and, if their flag bit 5 is set,
      // against every active enemy, all before the enemies act this pass; enemies then act and are
      // tested against the player.
      for(this.poolIndex = 0; this.poolIndex < this.triggerPool.length; ++this.poolIndex) {
         if(this.triggerPool[this.poolIndex].active) {
            this.triggerPool[this.poolIndex].tick();
            this.triggerPool[this.poolIndex].update();
            // Triggers skip the activePlayer test in mode 10, but the enemy loop below always
            // tests it.
            if(GameEngine.activePlayer.mode != 10) {
               this.checkOverlap(GameEngine.activePlayer, this.triggerPool[this.poolIndex]);
            }

            if((this.triggerPool[this.poolIndex].flags & 32) != 0) {
               for(int i = 0; i < this.enemyPool.length; ++i) {
                  if(this.enemyPool[i].active) {
                     this.checkOverlap(this.triggerPool[this.poolIndex], this.enemyPool[i]);
                  }
               }
            }
         }
      }

      for(this.poolIndex = 0; this.poolIndex < this.enemyPool.length; ++this.poolIndex) {
         if(this.enemyPool[this.poolIndex].active) {
            this.enemyPool[this.poolIndex].act();
            this.enemyPool[this.poolIndex].update();
            this.checkOverlap(GameEngine.activePlayer, this.enemyPool[this.poolIndex]);
         }
      }

   }

   public void drawPools(DirectGraphics graphics) {
      int i;
      // Triggers are painted before enemies, so enemies appear over them.
      for(i = 0; i < this.triggerPool.length; ++i) {
         if(this.triggerPool[i].active) {
            this.triggerPool[i].paint(graphics);
         }
      }

      for(i = 0; i < this.enemyPool.length; ++i) {
         if(this.enemyPool[i].active) {
            this.enemyPool[i].paint(graphics);
         }
      }

   }

   /**
    * Only acts when no bit from 7 upward is set in flags. spawnGroup/spawnEntry hold the spawn
    * group and entry index, or -1 when not spawned from map data. Flag 0 lets the entry respawn
    * when it comes back into view; subMode 99 or falling below the map keeps it gone. The byte
    * round trip holds entry indices only up to 255.
    */
   public static void markDefeated(Sprite target) {
      if((target.flags & -128) == 0) {
         target.active = false;
         if(target.spawnGroup != -1) {
            if(target.subMode != 99 && target.pixelY <= GameEngine.screen.pixelHeight) {
               // spawnEntry holds the entry's offset in its group array, a multiple of 3, so + 2
               // reaches the state short. Example: offset 6 in group 2 writes spawnData[2][8].
               spawnData[(short)(target.spawnGroup & 255)][(short)(target.spawnEntry & 255) + 2] = 0;
            } else {
               spawnData[(short)(target.spawnGroup & 255)][(short)(target.spawnEntry & 255) + 2] = 1;
            }
         }
      }
   }

   public void spawnBullet(byte state, byte phase, byte flags, int x, int y, byte dx, byte dy, byte dx2, byte dy2, byte dx3, byte dy3, byte frameSet, byte objectType) {
      Sprite bullet;
      if((bullet = GameEngine.screen.obtainTrigger()) != null) {
         // x and y are split into tile column/row and the remainder within the tile: x = 30 gives
         // column 2, offset 6. The -1 group and entry keep markDefeated away from spawnData for
         // these sprites. The slot comes from GameEngine.screen's trigger pool.
         bullet.initSprite(state, phase, flags, x / 12, y / 12, (byte)(x % 12), (byte)(y % 12), dx, dy, dx2, dy2, dx3, dy3, frameSet, objectType, (byte)-1, (byte)-1, (byte)-1, (byte)96, (byte)75, GameEngine.spritePixels, false);
      }

   }

   public void spawnAt(int x, int y) {
      // Places a sprite with fixed parameters 4 pixels up and left of (x, y); resolveGround calls
      // it with the sprite's x and hiddenBelowY.
      this.spawnBullet((byte)8, (byte)0, (byte)4, x - 4, y - 4, (byte)6, (byte)4, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
   }

   public TriggerTile spawnTrigger(int type, int column, int row, boolean fromSpawnData) {
      // objectData holds 14-byte records starting at type 7, so type 9 begins at byte 28. Byte 0
      // selects the pool: 0 uses this method, 1 uses spawnEnemy.
      this.spawnBase = (type - 7) * 14;
      TriggerTile enemy;
      if((enemy = (TriggerTile)this.findFree(this.triggerPool)) != null) {
         // With fromSpawnData the sprite records currentSlot and dataIndex as its spawn group and
         // entry, so those fields must still describe the entry being spawned, as they do when
         // activateForward or activateBackward calls. Returns the slot, or null when the trigger
         // pool is full.
         if(fromSpawnData) {
            enemy.initSprite(GameEngine.objectData[this.spawnBase + 3], GameEngine.objectData[this.spawnBase + 4], GameEngine.objectData[this.spawnBase + 2], column, row, GameEngine.objectData[this.spawnBase + 5], GameEngine.objectData[this.spawnBase + 6], GameEngine.objectData[this.spawnBase + 7], GameEngine.objectData[this.spawnBase + 8], GameEngine.objectData[this.spawnBase + 9], GameEngine.objectData[this.spawnBase + 10], GameEngine.objectData[this.spawnBase + 11], GameEngine.objectData[this.spawnBase + 12], GameEngine.objectData[this.spawnBase + 1], (byte)type, (byte)this.currentSlot, (byte)this.dataIndex, GameEngine.objectData[this.spawnBase + 13], (byte)96, (byte)75, GameEngine.spritePixels, false);
         } else {
            enemy.initSprite(GameEngine.objectData[this.spawnBase + 3], GameEngine.objectData[this.spawnBase + 4], GameEngine.objectData[this.spawnBase + 2], column, row, GameEngine.objectData[this.spawnBase + 5], GameEngine.objectData[this.spawnBase + 6], GameEngine.objectData[this.spawnBase + 7], GameEngine.objectData[this.spawnBase + 8], GameEngine.objectData[this.spawnBase + 9], GameEngine.objectData[this.spawnBase + 10], GameEngine.objectData[this.spawnBase + 11], GameEngine.objectData[this.spawnBase + 12], GameEngine.objectData[this.spawnBase + 1], (byte)type, (byte)-1, (byte)-1, (byte)-1, (byte)96, (byte)75, GameEngine.spritePixels, false);
         }
      }

      return enemy;
   }

   public void spawnEnemy(int type, int column, int row, boolean fromSpawnData) {
      // Mirrors spawnTrigger but takes an enemy slot and enemyPixels, with 124 and 45 in place of
      // 96 and 75, and returns nothing.
      this.spawnBase = (type - 7) * 14;
      Sprite effect;
      if((effect = this.findFree(this.enemyPool)) != null)
         if(fromSpawnData) {
            effect.initSprite(GameEngine.objectData[this.spawnBase + 3], GameEngine.objectData[this.spawnBase + 4], GameEngine.objectData[this.spawnBase + 2], column, row, GameEngine.objectData[this.spawnBase + 5], GameEngine.objectData[this.spawnBase + 6], GameEngine.objectData[this.spawnBase + 7], GameEngine.objectData[this.spawnBase + 8], GameEngine.objectData[this.spawnBase + 9], GameEngine.objectData[this.spawnBase + 10], GameEngine.objectData[this.spawnBase + 11], GameEngine.objectData[this.spawnBase + 12], GameEngine.objectData[this.spawnBase + 1], (byte)type, (byte)this.currentSlot, (byte)this.dataIndex, GameEngine.objectData[this.spawnBase + 13], (byte)124, (byte)45, GameEngine.enemyPixels, false);
         } else {
            effect.initSprite(GameEngine.objectData[this.spawnBase + 3], GameEngine.objectData[this.spawnBase + 4], GameEngine.objectData[this.spawnBase + 2], column, row, GameEngine.objectData[this.spawnBase + 5], GameEngine.objectData[this.spawnBase + 6], GameEngine.objectData[this.spawnBase + 7], GameEngine.objectData[this.spawnBase + 8], GameEngine.objectData[this.spawnBase + 9], GameEngine.objectData[this.spawnBase + 10], GameEngine.objectData[this.spawnBase + 11], GameEngine.objectData[this.spawnBase + 12], GameEngine.objectData[this.spawnBase + 1], (byte)type, (byte)-1, (byte)-1, (byte)-1, (byte)124, (byte)45, GameEngine.enemyPixels, false);
         }

   }

   private void activateForward() {
      // Scans from the group's first entry, relying on rows ascending: entries above startRow are
      // skipped, then every row below endRow is spawned if its state is 0.
      this.dataIndex = 0;

      try {
         while(spawnData[this.currentSlot][this.dataIndex] < this.startRow) {
            this.dataIndex += 3;
         }

         // No length check here: when every remaining row is below endRow the index runs off the
         // array, and the empty catch ends the pass.
         while(spawnData[this.currentSlot][this.dataIndex] < this.endRow) {
            if(spawnData[this.currentSlot][this.dataIndex + 2] == 0) {
               this.spawnType = spawnData[this.currentSlot][this.dataIndex + 1];
               // Types below 7 have no object record and keep state 0. Byte 0 of the record picks
               // the pool; after the spawn attempt the state becomes 1, so later passes skip the
               // entry until markDefeated resets it.
               if(this.spawnType >= 7) {
                  this.spawnBase = (this.spawnType - 7) * 14;
                  if(GameEngine.objectData[this.spawnBase] == 0) {
                     this.spawnTrigger(this.spawnType, this.spawnHeaders[this.headerIndex], spawnData[this.currentSlot][this.dataIndex], true);
                  }

                  if(GameEngine.objectData[this.spawnBase] == 1) {
                     this.spawnEnemy(this.spawnType, this.spawnHeaders[this.headerIndex], spawnData[this.currentSlot][this.dataIndex], true);
                  }

                  spawnData[this.currentSlot][this.dataIndex + 2] = 1;
               }
            }

            this.dataIndex += 3;
         }

      } catch (Exception e) {
      }
   }

   private void activateBackward() {
      try {
         // Only entries exactly on startRow or endRow are spawned here, and the scan stops at the
         // first row past endRow.
         for(this.dataIndex = 0; this.dataIndex < spawnData[this.currentSlot].length; this.dataIndex += 3) {
            if(spawnData[this.currentSlot][this.dataIndex] > this.endRow) {
               return;
            }

            if((spawnData[this.currentSlot][this.dataIndex] == this.startRow || spawnData[this.currentSlot][this.dataIndex] == this.endRow) && spawnData[this.currentSlot][this.dataIndex + 2] == 0) {
               this.spawnType = spawnData[this.currentSlot][this.dataIndex + 1];
               if(this.spawnType >= 7) {
                  this.spawnBase = (this.spawnType - 7) * 14;
                  if(GameEngine.objectData[this.spawnBase] == 0) {
                     this.spawnTrigger(this.spawnType, this.spawnHeaders[this.headerIndex], spawnData[this.currentSlot][this.dataIndex], true);
                  }

                  if(GameEngine.objectData[this.spawnBase] == 1) {
                     this.spawnEnemy(this.spawnType, this.spawnHeaders[this.headerIndex], spawnData[this.currentSlot][this.dataIndex], true);
                  }

                  spawnData[this.currentSlot][this.dataIndex + 2] = 1;
               }
            }
         }

      } catch (Exception e) {}
   }

   public void activateInRange(boolean initial) {
      // The window reaches one tile beyond the view where possible. Example: cameraX 100, cameraY
      // 50 give columns 7..20 and rows 3..12; endCol and endRow are computed before the
      // decrements, so they lose no margin. At cameraX 0 the start stays at column 0.
      this.startCol = cameraX / 12;
      this.startRow = cameraY / 12;
      this.endCol = this.startCol + 11 + 1;
      this.endRow = this.startRow + 8;
      if(this.startCol != 0) {
         --this.startCol;
      }

      if(this.startRow != 0) {
         --this.startRow;
      }

      if(!initial) {
         // Scrolling pass: groups on the two edge columns get a full row scan, groups between them
         // only their edge rows. The loop stops at the first column past endCol, so headers must
         // ascend by column.
         for(this.headerIndex = 0; this.headerIndex < this.spawnHeaders.length; this.headerIndex += 2) {
            this.currentSlot = this.headerIndex >> 1;
            if(this.spawnHeaders[this.headerIndex] == this.startCol || this.spawnHeaders[this.headerIndex] == this.endCol) {
               this.activateForward();
            }

            if(this.spawnHeaders[this.headerIndex] > this.startCol && this.spawnHeaders[this.headerIndex] < this.endCol) {
               this.activateBackward();
            }

            if(this.spawnHeaders[this.headerIndex] > this.endCol) {
               break;
            }
         }
      } else {
         // Initial pass: every group within startCol..endCol gets a full forward scan, so the
         // whole window is filled at once.
         for(this.headerIndex = 0; this.headerIndex < this.spawnHeaders.length; this.headerIndex += 2) {
            this.currentSlot = this.headerIndex >> 1;
            if(this.spawnHeaders[this.headerIndex] >= this.startCol && this.spawnHeaders[this.headerIndex] <= this.endCol) {
               this.activateForward();
            } else if(this.spawnHeaders[this.headerIndex] > this.endCol) {
               break;
            }
         }
      }

   }
}
