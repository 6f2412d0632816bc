/*
 * Turns road signs into short byte sequences and sends them to App.soundSender. Each byte is a
 * position in soundNames, and buildSoundPath maps a position to a sound file. The constructor and
 * configure set a language folder and index that are static, so every instance shares them. Every
 * send method first checks the beepOnly setting: when it is set, a single toggle byte is sent;
 * otherwise encodeSound fills a 25-byte buffer for one or two signs. The method then claims any
 * pending extra sound and sends it together with the buffer. sendPromptNext and sendSign do
 * nothing while the sender is busy.
 */
package se.pridatra.guidance;

import se.pridatra.guidance.core.App;
import se.pridatra.guidance.app.ByteSender;
import se.pridatra.guidance.model.RoadSign;
import se.pridatra.guidance.model.SoundItem;

public final class VoiceGuidance {
   /**
    * encodeSound writes positions in this array, for example 23 is "in", 21 is "meters" and 33 is
    * "then". Entries from position 47 ("speedLimitBeep") onward count as general sounds.
    */
   public static final String[] soundNames = new String[]{
      "30", "50", "70", "100", "150", "200", "300", "400", "500", "600", 
      "1", "1point5", "1st", "2nd", "3rd", "4th", "5th", "6th", "7th", 
      "8th", "exit", "meters", "kilometer", "in", "turn", "bear", "keep", 
      "left", "right", "performU", "toExitMotorway", "mergeOntoMotorway", "toDestination", 
      "then", "atRoundabout", "embarkFerry", "youHaveReachedYourDestination", "take", 
      "forkOnThe", "special1", "special2", "special3", "special4", "special5", "special6", 
      "special7", "special8", "speedLimitBeep", "wrongWayBeep", "signBeep", "speedCamera", 
      "silent", "naviBeep", "naviBeep2", "roaming", "trafficInfo"
   };
   /**
    * Stays -1 until the first constructor call sets it. Because it is static, a configure call on
    * any instance changes the encoding for all of them.
    */
   private static int languageIndex = -1;
   private static String languageCode = null;
   /**
    * Holds at most one extra sound between encodeSound claiming it and takePending handing it to
    * the sender.
    */
   private SoundItem pendingSound = null;

   /**
    * settings.soundCode must not be null, because setLanguage calls equals on it.
    */
   public VoiceGuidance(Settings settings) {
      languageCode = settings.soundFolder;
      setLanguage(settings.soundCode);
   }

   public final void configure(Settings settings) {
      languageCode = settings.soundFolder;
      setLanguage(settings.soundCode);
   }

   /**
    * Indices follow no alphabetical or sequential order here, for example "lt" maps to 24 and "ru"
    * maps to 21. encodeSound only checks indices 1, 6, 7, 9, 16, 18, 24 and 25.
    */
   private static void setLanguage(String soundCode) {
      if(soundCode.equals("en")) {
         languageIndex = 0;
      } else if(soundCode.equals("sv")) {
         languageIndex = 1;
      } else if(soundCode.equals("de")) {
         languageIndex = 2;
      } else if(soundCode.equals("fr")) {
         languageIndex = 3;
      } else if(soundCode.equals("it")) {
         languageIndex = 4;
      } else if(soundCode.equals("es")) {
         languageIndex = 5;
      } else if(soundCode.equals("fi")) {
         languageIndex = 6;
      } else if(soundCode.equals("nl")) {
         languageIndex = 7;
      } else if(soundCode.equals("pt")) {
         languageIndex = 8;
      } else if(soundCode.equals("dk")) {
         languageIndex = 9;
      } else if(soundCode.equals("no")) {
         languageIndex = 10;
      } else if(soundCode.equals("bg")) {
         languageIndex = 11;
      } else if(soundCode.equals("el")) {
         languageIndex = 12;
      } else if(soundCode.equals("lt")) {
         languageIndex = 24;
      } else if(soundCode.equals("ar")) {
         languageIndex = 13;
      } else if(soundCode.equals("pl")) {
         languageIndex = 14;
      } else if(soundCode.equals("ru")) {
         languageIndex = 21;
      } else if(soundCode.equals("cs")) {
         languageIndex = 15;
      } else if(soundCode.equals("hr")) {
         languageIndex = 16;
      } else if(soundCode.equals("sl")) {
         languageIndex = 17;
      } else if(soundCode.equals("hi")) {
         languageIndex = 18;
      } else if(soundCode.equals("ms")) {
         languageIndex = 19;
      } else if(soundCode.equals("id")) {
         languageIndex = 20;
      } else if(soundCode.equals("zh-Hans")) {
         languageIndex = 22;
      } else if(soundCode.equals("zh-Hant")) {
         languageIndex = 23;
      } else if(soundCode.equals("tr")) {
         languageIndex = 25;
      } else {
         // An unknown code is logged and falls back to index 0, the same as "en". languageCode
         // still keeps the folder taken from settings.
         App.logger.log("ERROR: Sound.setLanguage: Unknown soundCode " + soundCode);
         languageIndex = 0;
      }

   }

   public static boolean isGeneralSound(int soundIndex) {
      // Positions 47 to 55 are the beeps and notices that are read from the shared "general"
      // folder.
      return soundIndex >= 47;
   }

   /**
    * Worked example: position 23 with languageCode "sv" gives "/sv/sv_in", and position 48 gives
    * "/general/general_wrongWayBeep". The extension from the configSoundFileExtension entry is
    * added to both. A position outside 0 to 55 throws ArrayIndexOutOfBoundsException.
    */
   public static String buildSoundPath(int soundIndex, boolean unused) {
      StringBuffer path = new StringBuffer();
      String folder = !isGeneralSound(soundIndex)?languageCode:"general";
      return path.append("/").append(folder).append("/").append(folder + "_" + soundNames[soundIndex]).append(AppContext.getInstance().config.get("configSoundFileExtension")).toString();
   }

   /**
    * Empties the slot so the next encodeSound can attach a new extra sound. The callers hand the
    * returned item to the sender with the prompt whose marker 127 plays it.
    */
   private SoundItem takePending() {
      SoundItem pending = this.pendingSound;
      this.pendingSound = null;
      return pending;
   }

   /**
    * Worked examples: a type 32 sign with distance and not following gives 1 + 3 = 4. A type 44
    * sign with distance gives 1 - 1 = 0. A type 4 sign that is following, without distance, gives
    * 3 + 2 = 5.
    */
   public static int leadByteCount(RoadSign sign, boolean following, boolean withDistance) {
      int count = 0;
      if(withDistance) {
         ++count;
      }

      if(following) {
         count += 3;
      }

      switch(sign.getType()) {
      case 12:
      case 28:
         ++count;
         break;
      case 20:
      case 24:
         count += 3;
         break;
      case 32:
         count += withDistance?3:4;
         break;
      case 36:
         count += 4;
         break;
      case 44:
         count += withDistance?-1:1;
         break;
      default:
         count += 2;
      }

      return count;
   }

   /**
    * true sends byte 52 ("naviBeep") and false sends byte 53 ("naviBeep2"). The prompt methods
    * pass true and sendSign passes false.
    */
   public final void sendToggle(boolean first) {
      sendBytePair((byte)(first?52:53), (byte)0);
   }

   /**
    * Unlike sendPromptNext and sendSign, this method sends even while the sender is busy.
    */
   public final void sendPrompt(RoadSign sign, int distance) {
      if(AppContext.getInstance().settings.beepOnly) {
         this.sendToggle(true);
      } else {
         // encodeSound writes without bounds checks, so the encoded sign or signs must fit in
         // these 25 bytes.
         byte[] buffer = new byte[25];
         int length = this.encodeSound(buffer, 0, distance, sign, false);
         ByteSender sender = App.soundSender;
         // This runs after encoding, so the extra sound that encodeSound just claimed goes to the
         // sender and the slot is empty for the next prompt.
         sender.setExtraSound(this.takePending());
         sender.send(buffer, length);
      }

   }

   /**
    * The second sign is encoded with distance 0 and following set, so it may start with "then" and
    * can never claim an extra sound. Only the first sign's extra sound can be sent.
    */
   public final void sendPromptPair(RoadSign sign, int distance, RoadSign nextSign) {
      if(AppContext.getInstance().settings.beepOnly) {
         this.sendToggle(true);
      } else {
         byte[] buffer = new byte[25];
         int firstLength = this.encodeSound(buffer, 0, distance, sign, false);
         int length = this.encodeSound(buffer, firstLength, 0, nextSign, true);
         ByteSender sender = App.soundSender;
         sender.setExtraSound(this.takePending());
         sender.send(buffer, length);
      }

   }

   /**
    * Both signs are encoded without distance, so no "in" or distance words are written.
    */
   public final void sendPromptNext(RoadSign sign, RoadSign nextSign) {
      if(!App.soundSender.isBusy()) {
         if(AppContext.getInstance().settings.beepOnly) {
            this.sendToggle(true);
         } else {
            byte[] buffer = new byte[25];
            int firstLength = this.encodeSound(buffer, 0, 0, sign, false);
            int length = this.encodeSound(buffer, firstLength, 0, nextSign, true);
            ByteSender sender = App.soundSender;
            sender.setExtraSound(this.takePending());
            sender.send(buffer, length);
         }
      }

   }

   /**
    * The three-byte buffer is sent with length 1, so only first reaches the sender. The method
    * returns true in every case.
    */
   public static boolean sendBytePair(byte first, byte second) {
      byte[] buffer = new byte[3];
      buffer[0] = first;
      App.soundSender.send(buffer, 1);
      return true;
   }

   public final void sendSign(RoadSign sign) {
      if(!App.soundSender.isBusy()) {
         if(AppContext.getInstance().settings.beepOnly) {
            this.sendToggle(false);
         } else {
            byte[] buffer = new byte[25];
            int length = this.encodeSound(buffer, 0, 0, sign, false);
            // For any language except 16, a sign with no distance and no extra sound encodes to
            // length 0, so nothing is sent. If only an extra sound applies, the length is 1 and
            // the buffer holds just the marker.
            if(length > 0) {
               ByteSender sender = App.soundSender;
               sender.setExtraSound(this.takePending());
               sender.send(buffer, length);
            }

         }
      }
   }

   // Writes indices into soundNames for the sign starting at pos; returns the next free position.
   private int encodeSound(byte[] buffer, int pos, int distance, RoadSign sign, boolean following) {

      boolean hasDistance = false;
      // Any nonzero distance counts as a distance, negative values included. Under language 16, a
      // negative distance falls through to position 0, "30".
      if(distance != 0) {
         hasDistance = true;
      }

      boolean isDestination = false;
      // Type 44 is treated as the destination sign. This changes where "in" goes and which final
      // words are chosen.
      if(sign.getType() == 44) {
         isDestination = true;
      }

      if(following) {
         boolean addThen;
         // Languages 1 and 9 drop "then" for types 4, 8, 16, 20 and 24 when there is no distance.
         // For example, language 1, type 8 and distance 0 give no 33.
         if(languageIndex != 1 && languageIndex != 9) {
            addThen = true;
         } else {
            int type = sign.getType();
            addThen = hasDistance || type != 4 && type != 8 && type != 20 && type != 16 && type != 24;
         }

         if(addThen) {
            buffer[pos] = 33;
            ++pos;
         }
      }

      // Languages 7 and 24 (the latter only for the destination) put "in" first whenever there is
      // a distance. The other languages skip it for the destination, and 6, 18 and 25 skip it here
      // entirely.
      if(languageIndex == 7) {
         if(hasDistance) {
            buffer[pos] = 23;
            ++pos;
         }
      } else if(languageIndex == 24 && isDestination) {
         if(hasDistance) {
            buffer[pos] = 23;
            ++pos;
         }
      } else if(languageIndex != 6 && languageIndex != 18 
            && languageIndex != 25 && hasDistance && !isDestination) {
         buffer[pos] = 23;
         ++pos;
      }
      if(hasDistance) {
         // Only language 16 writes distance words. For example, 1500 gives 11 and 39, 950 gives 10
         // and 22 ("1 kilometer"), and 180 rounds to 5 ("200") followed by 21 ("meters").
         switch(languageIndex) {
         case 16:
            int next;
            if(distance >= 1200) {
               buffer[pos++] = 11;
               buffer[pos++] = 39;
            } else if(distance >= 1200) {
               buffer[pos++] = 11;
               buffer[pos++] = 22;
            } else if(distance > 900) {
               buffer[pos++] = 10;
               buffer[pos++] = 22;
            } else {
               if(distance >= 550) {
                  next = pos + 1;
                  buffer[pos] = 9;
               } else if(distance >= 450) {
                  next = pos + 1;
                  buffer[pos] = 8;
               } else if(distance >= 350) {
                  next = pos + 1;
                  buffer[pos] = 7;
               } else if(distance >= 250) {
                  next = pos + 1;
                  buffer[pos] = 6;
               } else if(distance >= 175) {
                  next = pos + 1;
                  buffer[pos] = 5;
               } else if(distance >= 125) {
                  next = pos + 1;
                  buffer[pos] = 4;
               } else if(distance >= 85) {
                  next = pos + 1;
                  buffer[pos] = 3;
               } else if(distance >= 60) {
                  next = pos + 1;
                  buffer[pos] = 2;
               } else if(distance >= 40) {
                  next = pos + 1;
                  buffer[pos] = 1;
               } else {
                  next = pos + 1;
                  buffer[pos] = 0;
               }

               // next points just past the number word. "meters" is written there, and pos moves
               // past both.
               pos = next + 1;
               buffer[next] = 21;
            }
            break;
         default:
            break;
         }
      }

      // Language 18 gets its "in" here, after any "then", because the earlier block skipped it.
      if(!isDestination && languageIndex == 18 && hasDistance) {
          buffer[pos++] = 23;
      }

      byte value;
      // Only language 16 gets maneuver words. For every other language this switch writes nothing.
      switch(languageIndex) {
      case 16:
         boolean rightSide = sign.getDrivingSide() == 2;
         switch(sign.getType()) {
         case 36:
            int exitNumber = sign.exitNumber;
            int exitCount = sign.exitCount;
            // Worked example: 5 exits with exitNumber 3 on the right side gives (0+5)/2 = 2. Since
            // 4 > 2, the exits are counted from the end and the ordinal is 5-3 = 2. exitNumber 1
            // gives 2 > 2, which is false, so the ordinal is 2 counted from the start.
            boolean fromEnd = exitNumber + 1 > ((rightSide?0:1) + exitCount) / 2;
            int exitOrdinal;
            if(fromEnd) {
               exitOrdinal = exitCount - exitNumber;
            } else {
               exitOrdinal = exitNumber + 1;
            }

            buffer[pos++] = 40;
            // Ordinal 1 picks 41 and any other ordinal picks 42. Counting from the end later picks
            // 44 instead of 43.
            value = exitOrdinal == 1?(byte)41:(byte)42;
            buffer[pos++] = value;
            buffer[pos++] = 38;
            byte sideValue;
            if(fromEnd) {
               sideValue = 44;
            } else {
               sideValue = 43;
            }

            buffer[pos++] = sideValue;
            break;
         default:
            boolean isRightSide = sign.getDrivingSide() == 2;
            switch(sign.getType()) {
            case 4:
               buffer[pos++] = 24;
               buffer[pos++] = isRightSide?(byte)28:(byte)27;
               break;
            case 8:
            case 16:
               buffer[pos++] = 25;
               buffer[pos++] = isRightSide?(byte)28:(byte)27;
               break;
            case 12:
               buffer[pos++] = 31;
               break;
            case 20:
            case 24:
               buffer[pos++] = 25;
               buffer[pos++] = isRightSide?(byte)28:(byte)27;
               buffer[pos++] = 30;
               break;
            case 28:
               buffer[pos++] = 29;
               break;
            case 32:
               // "atRoundabout" comes first only when there is a distance or the sign follows
               // another.
               if(hasDistance || following) {
                  buffer[pos++] = 34;
               }

               buffer[pos++] = 37;
               // 11 + exitNumber lands on the ordinal words only for exitNumber from 1 to 8, for
               // example 1 gives 12, which is "1st".
               buffer[pos++] = (byte)(11 + sign.exitNumber);
               buffer[pos++] = 20;
               break;
            case 36:
               int roundaboutExit = sign.exitNumber;
               int roundaboutExitCount = sign.exitCount;
               boolean countFromEnd = roundaboutExit + 1 > ((isRightSide?0:1) + roundaboutExitCount) / 2;
               int roundaboutOrdinal;
               if(countFromEnd) {
                  roundaboutOrdinal = roundaboutExitCount - roundaboutExit;
               } else {
                  roundaboutOrdinal = roundaboutExit + 1;
               }

               buffer[pos++] = 37;
               // The ordinal comes from the same rule as the fork case. The final word is "right"
               // (28) when counting from the end and "left" (27) otherwise.
               buffer[pos++] = (byte)(11 + roundaboutOrdinal);
               buffer[pos++] = 20;
               buffer[pos++] = countFromEnd?(byte)28:(byte)27;
               break;
            case 44:
               // With a distance this gives "toDestination" (32); on arrival it gives
               // "youHaveReachedYourDestination" (36).
               if(hasDistance) {
                  value = 32;
               } else {
                  value = 36;
               }

               buffer[pos++] = value;
               break;
            case 56:
               buffer[pos++] = 35;
            }
         }
      }

      // 127 marks the sign's extra sound, kept in pendingSound
      SoundItem extraSound = sign.getExtraSound();
      // The extra sound is attached only for a lead sign, only when the setting enables it, and
      // only while the sign has played it fewer than two times.
      if(extraSound != null && extraSound.getData() != null 
            && AppContext.getInstance().settings.isExtraSoundEnabled() 
            && !following && sign.getExtraSoundCount() < 2) {
         if(this.pendingSound == null) {
            this.pendingSound = extraSound;
            buffer[pos++] = 127;
            // Counting here means a sign's extra sound is played at most twice across all prompts.
            sign.incrementExtraSoundCount();
         } else {
            App.logger.log("extra sound overflow");
         }
      }

      return pos;
   }
}
