import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends FullCanvas implements Runnable, GameTables, Callbacks, MediaTypes
{
   static final byte[] flagTable = {1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   static final int[] frameIds;
   static final int[] commandSizes;
   public static byte[][][] mapTiles;
   public static short[] mapWidths;
   public static short[] mapHeights;
   public static int[][] cellCounts;
   public static boolean paused;
   public static boolean confirmPressed;
   static boolean animating;
   static int countdown;
   static int direction;
   static int keyMask;
   static boolean busy;
   static boolean loaded;
   static int promptAction;
   public static boolean[] unlockedFlags;
   public static boolean[] completedFlags;
   static Random random;
   static Graphics graphics;
   static boolean dirty2;
   static int[] effectFrame;
   static int bulletX;
   static int holdFrames;
   static int mapWidth2;
   static int mapHeight;
   static byte[] flagData;
   static String[][] labels;
   static int[] stats;
   static int[] counters;
   static int[] particleX;
   static int[] mapTemp;
   static byte[] buffer;
   static byte[] fileBytes;
   static Sprite[] sprites;
   static int actorTarget;
   static boolean fadeDone;
   static Sprite dialogDef;
   static int comboCount;
   static int comboTimer;
   public static int cameraOffset;
   static int configA;
   static int configB;
   static int configC;
   static int configD;
   static byte configE;
   public static int animationTimer;
   public static int helpCount;
   static byte[] packBuffer;
   static int compressedLen;
   static long startTime2;
   static long elapsedTime;
   static byte[] tempBuffer;
   public static int cameraOffsetX;
   public static int cameraOffsetY;
   public static int stateFlags;
   public static int stateValue;
   public static boolean cameraLocked;
   public static int[] valueTable;
   static int messageIndex;
   static String messageText;
   static int stateId;
   public static int difficulty;
   public static Sprite mainTarget;
   public static Sprite[] activeSprites;
   public static int actorCount;
   static String helpText;
   static boolean debugMode;
   static Sprite savedDialog;
   static long lastTime;

   static final void requestUrl(int menuId)
   {
      debugMode = true;
      helpText = getUrl(menuId);
   }

   static final void launchUrl(String url)
   {
      // Null, empty and whitespace-only URLs are skipped. Exceptions from the request are
      // swallowed.
      if(isNotBlank(url))
      {
         try
         {
            ((MIDlet) KoDHX.instance).platformRequest(url);
            Thread.sleep(500);
         }
         catch(Exception ex)
         {
         }
      }
   }

   static final boolean isNotBlank(String text)
   {
      if(text == null) return false;
      if(text.trim().length() == 0) return false;
      return true;
   }

   static final String getUrl(int menuId)
   {
      if(menuId == 1) return "http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel";
      return "http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel";
   }

   static Player music;
   static final void initMusic()
   {
      try
      {
         // The player is built once and prefetched so that a later start is immediate. Any failure
         // leaves music null.
         if(music == null)
         {
            music = Manager.createPlayer("".getClass().getResourceAsStream("/m.mid"), "audio/midi");
            music.realize();
            music.prefetch();
         }
      }
      catch(Exception ex)
      {
      }
   }

   static final void updateMusic()
   {
      try
      {
         if(fadeDone)
         {
            if(music != null) music.start();
         }
         else
         {
            music.close();
            music = null;
         }
      }
      catch(Exception ex)
      {
      }
   }
   
   static final void stopMusic()
   {
      try
      {
         if(music != null)
         {
            music.close();
            music = null;
         }
      }
      catch(Exception ex)
      {
      }
   }

   static Image bannerImage;
   static final void updateScene()
   {
      // The whole 320x240 screen is cleared before each state draws.
      graphics.setClip(0, 0, 320, 240);
      graphics.setColor(0x000000);
      graphics.fillRect(0, 0, 320, 240);
      switch(stateId)
      {
         // Scene states: 0 builds the dialog, 2 holds it for two seconds, 111 waits for a choice,
         // 112 waits for the closing frame, and 1 releases everything.
         case 0: savedDialog = new Sprite();
            savedDialog.type = 10234;
            try
            {
               // --- 启动界面
               selectResource(14);

               TextRenderer tmp;
               tmp = loadSheet(0);
               closeResource();

               tmp.setBounds(0, 0, -1, -1);
               tmp.layout();
               savedDialog.view = tmp;

               savedDialog.setFrame(0);
            }
            catch(Exception ex)
            {
            }

            lastTime = System.currentTimeMillis();
            stateId = 2;
            break;
         case 1: stopMusic();
            savedDialog.release();
            savedDialog = null;
            break;
         case 2: savedDialog.update(0, 0, 0);
            if(System.currentTimeMillis() - lastTime > 2000)
            {
               savedDialog.setFrame(1);
               lastTime = System.currentTimeMillis();
               initMusic();
               stateId = 111;
            }
            break;
         case 111: savedDialog.update(0, 0, 0);
            // fadeDone decides the music path in updateMusic. true starts playback, and false
            // closes the player.
            if(isKeyPressed(131072))
            {
               fadeDone = false;
               clearKeys();
               stateId = 112;
               savedDialog.setFrame(2);
               updateMusic();
            }
            else if(isKeyPressed(327712))
            {
               fadeDone = true;
               clearKeys();
               stateId = 112;
               savedDialog.setFrame(2);
               updateMusic();
            }
            break;
         case 112:
            // The scene changes only after the closing frame's animation has finished.
            if(savedDialog.isFinished())
            {
               changeScene(1);
            }
            else
            {
               savedDialog.update(0, 0, 0);
            }
            break;
      }
   }
   
   static final void updateSplash()
   {
      switch(stateId)
      {
         case 0: loadBanner();
            try
            {
               bannerImage = Image.createImage("/bbx.png");
            }
            catch(Exception ex)
            {
            }
            stateId = 2;
            break;
         case 1: bannerImage = null;
            break;
         case 2: graphics.setClip(0, 0, 320, 240);
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 320, 240);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the banner is drawn from the top-left
            // corner.
            graphics.drawImage(bannerImage, 0, 0, 20);

            if(isKeyPressed(131072))
            {
               changeScene(19);
            }
            else if(isKeyPressed(327712))
            {
               requestUrl(2);
            }
            break;
      }
   }
   
   /**
    * 解析触发脚本数据
    * @param data
    */
   public static final void loadLevel(byte[] data)
   {
      int pos = 0;
      // The trigger count is one signed byte, so a script can hold at most 127 triggers. The same
      // applies to the per-trigger entry count at 298.
      int maxMapId = (short) data[pos++];
      mapTiles = new byte[maxMapId][][];
      mapWidths = new short[maxMapId];
      cellCounts = new int[maxMapId][];
      unlockedFlags = new boolean[maxMapId];
      completedFlags = new boolean[maxMapId];
      
      for(int i = 0; i < maxMapId; ++i)
      {
         unlockedFlags[i] = false;
         completedFlags[i] = false;
         // Trigger ids are little-endian 16-bit values. mapWidths[i] holds the id that
         // indexOfTrigger matches against.
         mapWidths[i] = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
         pos += 2;
         
         int linkCount = data[pos++];
         pos += 2;
         mapTiles[i] = new byte[linkCount][];
         cellCounts[i] = new int[linkCount];
         
         for(int j = 0; j < linkCount; ++j)
         {
            // Entry layout: type byte, one ignored byte, a two-byte sprite id (type 2) or slot
            // (type 3), a two-byte block count, then blocks. Each block is a two-byte start tick,
            // a one-byte op count and that many ops.
            int start = pos;
            byte entryType = data[pos++];
            pos++;
            switch(entryType)
            {
               case 2:
                  int spriteId = (data[pos] & 255) + ((data[pos + 1] & 255) << 8);
                  // A trigger counts as unlocked when one of its type-2 entries names the main
                  // target. activateTrigger uses this to clear flag 512 on that sprite.
                  if(findSpriteById(spriteId) == mainTarget)
                  {
                     unlockedFlags[i] = true;
                  }
                  pos += 2;
                  break;
               case 3:
                  pos += 2;
            }

            short commandCount = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));

            pos += 2;
            int commandStart = pos;

            for(int k = 0; k < commandCount; ++k)
            {
               pos += 2;

               int commandLength = data[pos++];

               for(int commandIndex = 0; commandIndex < commandLength; ++commandIndex)
               {
                  byte cmd;

                  if((cmd = data[pos++]) >= 100)
                  {
                     pos += getCommandSize(cmd);
                  }
                  else
                  {
                     switch(cmd)
                     {
                        case 11:
                        // Ops 11 and 12 both fall through to mark the trigger as completed, and
                        // then take the same four-byte x,y payload as the other move ops.
                        case 12:  completedFlags[i] = true;
                        case 21:
                        case 31:
                        case 41:  pos += 4;
                           break;
                        case 22:
                        case 32:
                        case 42:  pos += 1;
                           break;
                        case 23:
                        case 24:
                        case 43:
                        case 44:  pos += 4;
                           break;
                        case 34:
                        case 35:
                        // Ops 34 to 36 carry a two-byte sprite id plus one to three two-byte
                        // arguments, and ops 37 to 39 carry only the arguments. For example, op 35
                        // skips ((35-34)%3+1)<<1 + 2 = 6 bytes. These skip sizes must match
                        // exactly what runScripts reads, or every later command in the entry is
                        // misparsed.
                        case 36:  pos += (((cmd - 34) % 3 + 1) << 1) + 2;
                           break;
                        case 37:
                        case 38:
                        case 39:  pos += ((cmd - 34) % 3 + 1) << 1;
                           break;
                        default:
                           break;
                     }
                  }
               }
            }

            int length = pos - start;
            // Each entry is copied with two extra bytes at the end. Those bytes hold the command
            // area's offset from the entry start, so a replay can rewind the entry's cursor. A
            // cursor equal to length means the entry is finished.
            mapTiles[i][j] = new byte[length + 2];
            // cellCounts[i][j] is the entry's read cursor: the offset of the next command block
            // inside mapTiles[i][j].
            cellCounts[i][j] = commandStart - start;
            System.arraycopy(data, start, mapTiles[i][j], 0, length);
            // 末尾两字节保存命令区起始偏移
            mapTiles[i][j][length] = (byte) (cellCounts[i][j] & 255);
            mapTiles[i][j][length + 1] = (byte) (cellCounts[i][j] >> 8 & 255);
         }
      }
      
      mapHeights = new short[maxMapId];
      resetLevel2();
   }
   
   /**
    * Puts every trigger back to idle (-1) and rewinds each entry's cursor from its trailer bytes
    * so the script can replay.
    */
   public static final void resetLevel2()
   {
      paused = false;
      int index;
      
      for(index = 0; index < mapHeights.length; ++index)
      {
         mapHeights[index] = -1;
      }
      
      for(index = 0; index < mapWidths.length; ++index)
      {
         byte[][] entries = mapTiles[index];

         for(int loopCount1 = 0; loopCount1 < entries.length; ++loopCount1)
         {
            byte[] entry = entries[loopCount1];
            cellCounts[index][loopCount1] = (entry[entry.length - 2] & 255) + (entry[entry.length - 1] << 8 & 255);
         }
      }
      
      countdown = 0;
      keyMask = 0;
      loaded = false;
   }
   
   public static final void clearLevel()
   {
      mapTiles = (byte[][][]) null;
      mapWidths = null;
      unlockedFlags = null;
      completedFlags = null;
      mapHeights = null;
      cellCounts = (int[][]) null;
   }

   public static final void setActive(int index, boolean enabled)
   {
      animating = enabled;
      cameraOffset = animating?0:0;
      activateTrigger(index);
   }
   
   public static final void activateTrigger(int index)
   {
      // -1 is the not-found result of indexOfTrigger and is ignored.
      if(index == -1)
      {
         return;
      }
      
      if(completedFlags[index])
      {
         cameraLocked = true;
      }
      
      // Starting the clock at 0 makes runScripts process this trigger from the next call.
      mapHeights[index] = 0;
      
      if(mainTarget != null)
      {
         if(unlockedFlags[index])
         {
            mainTarget.flags &= -513;
         }
         else
         {
            mainTarget.flags |= 512;
         }
      }
      
      for(int i = 0; i < actorCount; ++i)
      {
         if(activeSprites[i] != null)
         {
            // Sprites of types 11, 40, 14 and 19 get flag 512. All others lose it, except types
            // 10, 5 and 60, which keep their current state.
            if(activeSprites[i].type == 11 || activeSprites[i].type == 40 || activeSprites[i].type == 14 || activeSprites[i].type == 19)
            {
               activeSprites[i].flags |= 512;
            }
            else if(activeSprites[i].type != 10 && activeSprites[i].type != 5 && activeSprites[i].type != 60)
            {
               activeSprites[i].flags &= -513;
            }
         }
      }
      
      busy = true;
      loaded = false;
   }
   
   public static final void deactivateTrigger(int index)
   {
      animating = false;
      cameraLocked = false;
      // -2 marks the trigger as finished, which is distinct from -1 for never started.
      // hasActiveTrigger treats both as inactive.
      mapHeights[index] = -2;
      cameraOffset = 0;
      clearOverlays();
   }
   public static final void lockInput()
   {
      paused = true;
   }
   
   public static final void unlockInput()
   {
      paused = false;
   }
   
   /**
    * Linear search by id. Returns -1 when no trigger has this id.
    */
   public static final int indexOfTrigger(int id)
   {
      for(int index = 0; index < mapWidths.length; ++index)
      {
         if(mapWidths[index] == id)
         {
            return index;
         }
      }
      return -1;
   }
   
   public static final boolean hasActiveTrigger()
   {
      if(mapHeights != null)
      {
         for(int index = 0; index < mapHeights.length; ++index)
         {
            if(mapHeights[index] >= 0)
            {
               return true;
            }
         }
      }
      return false;
   }
   
   public static final void runScripts()
   {
      updateCountdown();

      // updateCountdown runs before the pause check because startCountdown pauses the scripts. The
      // quick-time prompt must keep ticking while they are held.
      if(paused) return;

      Sprite current = null;

      if(isKeyPressed(131072) && animating) confirmPressed = true;

      for(int idx = 0; idx < mapWidths.length; ++idx)
      {
         if(mapHeights[idx] >= 0)
         {
            int done = 1;
            byte[][] entries = mapTiles[idx];
            // mapHeights[idx] is the trigger's tick clock. It is -1 when idle, -2 when finished,
            // and 0 or more while running. now is the value before the increment, so the first
            // tick is 0.
            short now = mapHeights[idx]++;

            for(int e = 0; e < entries.length; ++e)
            {
               Sprite entrySprite = null;
               int unused = 0;
               byte[] entry = entries[e];

               if(cellCounts[idx][e] < entry.length - 2)
               {
                  byte head = entry[0];
                  int spare = 0;

                  switch(head)
                  {
                     case 2:
                        int spriteId;
                        entrySprite = findSpriteById(spriteId = (entry[2] & 255) + ((entry[3] & 255) << 8));
                        break;

                     case 3:
                        short slot;
                        int spriteKey;

                        // The overlay key packs slot<<16, trigger index<<8 and entry index.
                        // Example: slot 5, trigger 2, entry 3 gives 327680+512+3 = 328195. Trigger
                        // and entry indexes must stay below 256 for keys to stay distinct.
                        if((entrySprite = findOverlay(spriteKey = ((slot = (short) ((entry[2] & 255) + ((entry[3] & 255) << 8))) << 16) + (idx << 8) + e)) == null)
                        {
                           // The spawned sprite is read from Sprite.pool straight after
                           // spawnEffect. The pool is then cleared so no later caller picks up the
                           // same sprite.
                           mainTarget.spawnEffect(0, slot, 0, 200);
                           entrySprite = Sprite.pool;
                           Sprite.pool = null;
                           entrySprite.comboTimer = spriteKey;
                           entrySprite.visible = false;
                           addOverlay(entrySprite);
                        }
                  }

                  int offset = cellCounts[idx][e];
                  int targetX = 0;
                  int targetY = 0;
                  short endTime = -1;
                  short startTime = (short) ((entry[offset] & 255) + ((entry[offset + 1] & 255) << 8));

                  offset += 2;

                  byte opTotal = entry[offset++];

                  for(int o = 0; o < opTotal; ++o)
                  {
                     byte op;

                     if((op = entry[offset++]) >= 100)
                     {
                        offset += executeCommand(op, entry, offset, now, startTime);
                     }
                     else
                     {
                        int value;

                        switch(op)
                        {
                           case 11:
                           case 12:
                           case 21:
                           case 31:
                           case 41:
                              short px = (short) ((entry[offset] & 255) + ((entry[offset + 1] & 255) << 8));
                              offset += 2;
                              short py = (short) ((entry[offset] & 255) + ((entry[offset + 1] & 255) << 8));
                              offset += 2;

                              if(now <= startTime)
                              {
                                 targetX = px;
                                 targetY = py;

                                 if(op == 12)
                                 {
                                    targetX -= 160;
                                    targetY -= 120;
                                 }

                                 if(op == 11 || op == 12)
                                 {
                                    if(targetX < 0)
                                    {
                                       targetX = 0;
                                    }
                                    else if(targetX > mapWidth2 - 320)
                                    {
                                       targetX = mapWidth2 - 320;
                                    }

                                    if(targetY < 0)
                                    {
                                       targetY = 0;
                                    }
                                    else if(targetY > mapHeight - 240)
                                    {
                                       targetY = mapHeight - 240;
                                    }
                                 }

                                 endTime = startTime;
                              }

                              if(head == 3 && now == 0 && startTime == 0 && entrySprite != null)
                              {
                                 entrySprite.posX = px;
                                 entrySprite.posY = py;

                                 if(entrySprite.bounds != null)
                                 {
                                    int dx = entrySprite.bounds[0] - px;
                                    int dy = entrySprite.bounds[1] - py;
                                    entrySprite.bounds[0] = px;
                                    entrySprite.bounds[2] = px + dx;
                                    entrySprite.bounds[1] = py;
                                    entrySprite.bounds[3] = py + dy;
                                 }
                              }
                              continue;
                           case 22:
                           case 32:
                           case 42:
                              if(startTime <= now)
                              {
                                 // The frame number is stored as an unsigned byte, 0 to 255.
                                 if((value = entry[offset]) < 0)
                                 {
                                    value += 256;
                                 }
                                 // A frame change aimed at the main target is applied only while
                                 // busy is set or stats[8] is above 0. Changes to other sprites
                                 // always apply.
                                 if(busy || entrySprite != mainTarget || stats[8] > 0)
                                 {
                                    if(null != entrySprite)
                                    {
                                       entrySprite.setFrame(value);
                                    }
                                 }
                              }
                              ++offset;
                              continue;
                           case 23:
                           case 43:
                              if(startTime <= now)
                              {
                                 value = (entry[offset] & 255) + ((entry[offset + 1] & 255) << 8) + (entry[offset + 2] & 255) << 16 + ((entry[offset + 3] & 255) << 24);
                                 if(null != entrySprite)
                                 {
                                    entrySprite.flags |= value >> 16;
                                    // Visibility always follows bit 0 of the sprite's flags after
                                    // a flag change.
                                    entrySprite.visible = (entrySprite.flags & 1) != 0;
                                 }
                              }

                              offset += 4;
                              continue;
                           case 24:
                           case 44:
                              if(startTime <= now)
                              {
                                 value = (entry[offset] & 255) + ((entry[offset + 1] & 255) << 8) + (entry[offset + 2] & 255) << 16 + ((entry[offset + 3] & 255) << 24);
                                 if(null != entrySprite)
                                 {
                                    entrySprite.flags &= ~(value >> 16);
                                    entrySprite.visible = (entrySprite.flags & 1) != 0;
                                 }
                              }

                              offset += 4;
                              continue;
                           case 34:
                           case 35:
                           case 36:
                              int targetId = (entry[offset] & 255) + ((entry[offset + 1] & 255) << 8);
                              offset += 2;
                              current = findSpriteById(targetId);
                              break;
                           case 37:
                           case 38:
                           case 39:
                              break;
                           default:
                              continue;
                        }

                        // 34~39: 参数个数为 1~3
                        int argCount = (op - 34) % 3 + 1;
                        int arg3 = -1;
                        int arg2 = -1;
                        int arg1 = -1;

                        if(argCount >= 1)
                        {
                           arg1 = (entry[offset] & 255) + ((entry[offset + 1] & 255) << 8);
                           offset += 2;
                        }

                        if(argCount >= 2)
                        {
                           arg2 = (entry[offset] & 255) + ((entry[offset + 1] & 255) << 8);
                           offset += 2;
                        }

                        if(argCount >= 3)
                        {
                           arg3 = (entry[offset] & 255) + ((entry[offset + 1] & 255) << 8);
                           offset += 2;
                        }

                        // When ops 34 to 36 found their sprite, the arguments are consumed and
                        // dropped. Otherwise handleEvent fires once, on the exact start tick.
                        if(current != null)
                        {
                           current = null;
                        }
                        else if(startTime == now)
                        {
                           handleEvent(arg1, arg2, arg3, argCount);
                        }
                     }
                  }

                  // The cursor only moves past a block once its start tick is reached. A future
                  // block is re-read every tick, which lets its move ops interpolate toward the
                  // target frame by frame.
                  if(startTime == now)
                  {
                     cellCounts[idx][e] = offset;
                  }
                  else if(startTime < now)
                  {
                     cellCounts[idx][e] = offset;
                  }

                  // An entry stays pending until its cursor reaches the two trailer bytes. A
                  // finished type-3 entry removes its overlay sprite. The trigger ends only when
                  // every entry is finished.
                  if(cellCounts[idx][e] < entry.length - 2)
                  {
                     done = 0;
                  }
                  else if(head == 3)
                  {
                     removeSprite(entrySprite);
                  }

                  if(endTime >= 0)
                  {
                     if(head == 1)
                     {
                        // The remaining distance is spread over the remaining ticks, so the step
                        // reaches the target exactly at endTime. Example: offset 0, target 100,
                        // now 0, endTime 4 gives 100/5 = 20 per tick.
                        cameraOffsetX += (targetX - cameraOffsetX) / (endTime - now + 1);
                        cameraOffsetY += (targetY - cameraOffsetY) / (endTime - now + 1);
                     }
                     else if((busy || entrySprite != mainTarget || stats[8] > 0) && entrySprite != null)
                     {
                        int stepX = (targetX - entrySprite.posX) / (endTime - now + 1);
                        int stepY = (targetY - entrySprite.posY) / (endTime - now + 1);

                        if(Sprite.scaled)
                        {
                           stepX = (stepX << 8) / Sprite.scale >> 8;
                           stepY = (stepY << 8) / Sprite.scale >> 8;
                        }

                        entrySprite.posX += stepX;
                        entrySprite.posY += stepY;

                        if(entrySprite.bounds != null)
                        {
                           entrySprite.bounds[0] += stepX;
                           entrySprite.bounds[2] += stepX;
                           entrySprite.bounds[1] += stepY;
                           entrySprite.bounds[3] += stepY;
                        }

                        if(false == entrySprite.isFixed())
                        {
                           entrySprite.box[0] += stepX;
                           entrySprite.box[2] += stepX;
                           entrySprite.box[1] += stepY;
                           entrySprite.box[3] += stepY;
                        }

                        entrySprite.refresh();
                     }
                  }
               }
            }

            if(done != 0)
            {
               deactivateTrigger(idx);
            }
         }
      }
   }
   
   /**
    * Only two-argument events act. One- and three-argument events are ignored.
    */
   static final void handleEvent(int eventId, int arg2, int arg3, int argCount)
   {
      if(argCount == 1) return;
      
      if(argCount == 2)
      {
         switch(eventId)
         {
            case 0:
               // Event 0 sets the camera offset to 120. Events 1 and 2 reset it to 0.
               cameraOffset = 120;
               return;
            case 1:
               cameraOffset = 0;
               return;
            case 2:
               cameraOffset = 0;
               return;
            case 3:
               changeScene(16);
            default:
         }
      }
   }
   static final int getCommandSize(int op)
   {
      // op is a byte of at least 100, so the index into commandSizes runs from 0 to 27.
      return commandSizes[op - 100];
   }

   static final int executeCommand(int op, byte[] data, int offset, int now, int startTime)
   {
      int size = getCommandSize(op);
      // Ops 100 and up run only on the exact start tick. On other ticks only their size is
      // returned, so a block that is re-read while pending never repeats them.
      if(now != startTime)
      {
         return size;
      }
      
      switch(op)
      {
         case 100:
         {
            // Three little-endian shorts: sprite id, then x, then y.
            short a1 = (short) ((data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8));
            offset += 2;
            short a2 = (short) ((data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8));
            offset += 2;
            short a3 = (short) ((data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8));
            findSpriteById(a1).moveTo(a2, a3);
            break;
         }
         case 101:
         {
            int unusedValue = 0;
            break;
         }
         case 102:
         {
            short id;
            playEffect(id = (short) ((data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8)));
            break;
         }
         case 104:
         {
            short amount;
            setShake(amount = (short) ((data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8)));
            break;
         }
         case 105:
         {
            // The second byte is signed. A negative value starts an untimed prompt.
            int value = data[offset] & 0xFF;
            byte flag = data[offset + 1];
            mainTarget.action = 0;
            startCountdown(value, flag);
            break;
         }
         case 106:
         {
            short id = (short) ((data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8));
            byte flag = data[offset + 2];
            int value = data[offset + 3] & 0xFF;

            if(60 != mainTarget.state)
            {
               Sprite.applyEvent(id, flag, value);
            }
            break;
         }
      }
      
      return size;
   }
   
   /**
    * Does nothing while the main target is in state 60.
    */
   static final void startCountdown(int index, int frames)
   {
      if(60 == mainTarget.state) return;
      // index selects one of nine key masks, so it must be 0 to 8.
      int[] masks = {1, 2, 16388, 8, 4112, 65568, 8256, 128, 33024};
      countdown = frames;
      direction = frames;

      // With a negative frame count the countdown is pinned at 1 and never decremented, so the
      // prompt waits until the right keys are pressed.
      if(direction < 0)
      {
         countdown = 1;
      }

      keyMask = masks[index];
      lockInput();
      busy = true;
      loaded = true;
      // Each prompt uses three consecutive dialog frames: the prompt, then success (+1), then
      // failure (+2). Example: index 2 gives 48, 49 and 50.
      promptAction = 42 + index * 3;
      mainTarget.setArea(14, 13, promptAction, 302);
      mainTarget.dialog.visible = false;
      // Places the dialog 160 px right and 195 px down from the camera: horizontally centred on
      // the 320-wide screen, near the bottom of the 240-high screen.
      mainTarget.dialog.posX = cameraOffsetX + 160;
      mainTarget.dialog.posY = cameraOffsetY + 195;
   }

   static final void updateCountdown()
   {
      if(promptAction != -1)
      {
         // The prompt frame is released once the dialog has moved to its success or failure frame
         // and that animation has finished.
         if(mainTarget.dialog != null && mainTarget.dialog.state != promptAction && mainTarget.dialog.isFinished())
         {
            promptAction = -1;
            mainTarget.rebuild();
         }
      }

      if(!loaded)
      {
         return;
      }

      if(direction >= 0)
      {
         --countdown;
      }

      if(countdown > 0)
      {
         if(anyKeyPressed())
         {
            if(direction < 0)
            {
               // Success needs the mask keys held and no other key held apart from 262144. An
               // untimed prompt ignores wrong keys, while a timed one fails on them.
               if(isKeyPressed(keyMask) && !isKeyPressed(~(keyMask | 262144)))
               {
                  finishRound(true);
               }
            }
            else if(isKeyPressed(keyMask) && !isKeyPressed(~(keyMask | 262144)))
            {
               finishRound(true);
            }
            else if(isKeyPressed(~(keyMask | 262144)))
            {
               finishRound(false);
            }
         }
      }
      else
      {
         // Running out of ticks counts as a failure.
         finishRound(false);
      }
   }

   /**
    * Both outcomes clear the prompt state and resume the scripts before applying the result.
    */
   static final void finishRound(boolean success)
   {
      countdown = 0;
      keyMask = 0;
      loaded = false;
      unlockInput();

      if(success)
      {
         mainTarget.dialog.setFrame(promptAction + 1);
         busy = true;
      }
      else
      {
         playEffect(17);
         // The penalty is three times the difficulty's cost. stats[8] reaching 0 or below sets
         // frame 60 and flag 0x200 on the main target.
         int cost = Sprite.costTable[difficulty] * 3;

         stats[8] -= cost;
         incrementStat(3);
         mainTarget.action = 10;

         if(stats[8] <= 0)
         {
            mainTarget.action = 10;
            mainTarget.setFrame(60);
            mainTarget.flags |= 0x200;
         }

         if(null != mainTarget.dialog) mainTarget.dialog.setFrame(promptAction + 2);
         busy = false;
      }

   }
}
