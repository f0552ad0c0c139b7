/*
 * Keeps shared game state in static fields, fills the story, speaker-label and chat-line arrays
 * for levels 1 to 7, loads one record of tile values from "/map.bin", and wraps text into lines
 * for display. loadStory picks the lines for a finished match and, on a win, raises
 * MahjongCanvas.maxLevel and marks entries of unlocked through unlock. Map loading runs in a fixed
 * order inside load: open reads the offset index into the static entryOffsets and seeks to the
 * entry, getEntrySize measures the entry from that index, the bytes are read, close drops the
 * index, and loadBlock copies 14 values into presetTiles. The wrapping helper only appends to the
 * Vector it is given, so callers own and clear that list.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * DialogueLoader
 *
 * Static + instance holder for:
 *   - Story dialogue strings (shown after win/loss)
 *   - Level unlock/progress state
 *   - Chat lines for in-game messaging
 *   - Local level map data loader
 *
 * Resource format for "/map.bin":
 *   [0..1]   = number of entries (big-endian)
 *   [2..]    = (N × 4) bytes of cumulative end-offsets (big-endian int32)
 *   [after index] = raw data blocks
 */
public final class DialogueLoader {

    // Screen state, story mode (versus mode when false) and the player's win streak
    public static byte    state     = 0;
    public static boolean storyMode = false;
    public static byte    winStreak = 0;

    // Phase indices
    public static int PHASE_INTRO          = 0,
                      PHASE_BEFORE_BATTLE  = 1,
                      PHASE_AFTER_BATTLE_W = 3,
                      PHASE_AFTER_BATTLE_L = 5,
                      PHASE_OUTRO_W        = 6,
                      PHASE_OUTRO_L        = 7,
                      PHASE_TITLE_W        = 8,
                      PHASE_TITLE_L        = 9,
                      PHASE_11             = 11,
                      PHASE_88             = 88,
                      PHASE_110            = 110;

    public static byte tutorialStep = 0;

    // Screen centre, used with the HCENTER / VCENTER anchors
    public static int centerX = 88,
                      centerY = 110;

    // Win-pattern animation ids, numbered as the animations in "/actzi.bin"
    public static final int sevenPairsTip      = 0,
                            fullFlushTip       = 1,
                            allPongsTip        = 2,
                            pureStraightTip    = 3,
                            tripleTripletTip   = 4,
                            mixedTripleChowTip = 5,
                            halfFlushTip       = 6,
                            selfDrawnTip       = 7,
                            plainWinTip        = 8;

    // =========================================================
    // Unlock state
    // =========================================================
    public static boolean[] unlocked = {
        true,  // level 0 — always unlocked
        false, false, false, false,
        false, false, false, false, false
    };

    /**
     * Marks every entry from 0 through level as unlocked. Entries below level are set again even
     * if already true, so repeated calls change nothing. A negative level skips the loop. A level
     * of 10 or more throws ArrayIndexOutOfBoundsException, because the array has 10 entries.
     */
    public static void unlock(byte level) {
        // The bound is inclusive, so unlock((byte) 3) sets entries 0, 1, 2 and 3. Earlier levels
        // are filled in even if the caller skipped them.
        for (int i = 0; i <= level; i++) {
            unlocked[i] = true;
        }
    }

    // =========================================================
    // Dialogue strings (static)
    // =========================================================

    // Story dialogue shown after a match
    public static String[] storyLines = null;

    // Chat lines (loaded by loadChatLines)
    public static String[] chatLines  = null;   // remarks on the player's moves
    public static String[] replyLines = null;   // remarks on the opponent's own moves

    // Speaker labels for the chat lines
    public static String[] speakerNames = null;

    // =========================================================
    // Story dialogue after a match; a win advances the progress
    // =========================================================
    public static void loadStory(byte level, boolean won) {
        // Only levels 1 to 7 have a case. Any other value falls to default and leaves storyLines
        // holding whatever it held before, including lines from an earlier match.
        switch (level) {
            case 1:
                // Each case clears storyLines first and then assigns a fresh array, so no lines
                // from the previous match remain in either branch.
                storyLines = null;
                if (won) {
                    storyLines = new String[]{
                        "/03/03\u770b\u4e0d\u51fa\u4f60\u5c0f\u5b50\u6709\u4e24\u4e0b\u5b50\u3002/00",
                        "/03/03\u8fd8\u662f\u5c0f\u4e2b\u5934\u561b\uff0c\u4e0d\u662f\u6211\u7684\u5bf9\u624b\uff01/00",
                        "/02/02\u5207\uff0c\u5c11\u5f97\u610f\uff01\u4e0b\u6b21\u53bb\u6d3b\u52a8\u5ba4\uff01\u6211\u8ba9\u6211\u59d0\u4eec\u82cf\u7389\u742a\u7ed9\u6211\u62a5\u4ec7\uff01/00",
                        "/03/03\u6d3b\u52a8\u5ba4\u518d\u6765\uff1f\u5bf9\u4ed8\u4f60\u4eec\u8fd9\u4e9b\u5c0f\u4e2b\u5934\u6ca1\u95ee\u9898\uff01/00",
                    };
                    // A win both raises maxLevel to level + 1 and unlocks entries up to level.
                    // A loss changes neither, so the same level can be replayed.
                    MahjongCanvas.maxLevel = 2;
                    // unlock(1) sets entries 0 and 1 of unlocked. Entry 0 is already true from the
                    // initializer.
                    unlock((byte) 1);
                } else {
                    // On a loss only storyLines changes. maxLevel and unlocked stay as they were,
                    // so the player can retry this level.
                    storyLines = new String[]{
                        "/02/02\u8fd9\u6c34\u5e73\uff01\u518d\u7ec3\u7ec3\u5427\uff01/00",
                        "/00/00\u5929\u90fd\u8981\u9ed1\u4e86\uff0c\u6211\u9001\u4f60\u56de\u53bb\u5427\u3002/03",
                        "/03/03\u8ba4\u8bc6\u8def\u561b\u4f60\uff01\u4e0b\u6b21\u7ec3\u7ec3\u518d\u6765\u73a9\uff01/00",
                    };
                }
                break;

            case 2:
                storyLines = null;
                if (won) {
                    storyLines = new String[]{
                        "/03/03\u53f8\u5f92\u6d69\u540c\u5b66\u5f88\u5389\u5bb3\u5462\uff0c\u73a9\u4e0d\u8fc7\u4f60\u5566\u3002/00",
                        "/03/03\u54ea\u6709\uff01\u54c8\u54c8\u54c8\uff01/00",
                        "/01/01\u4f46\u662f\u6211\u4eec\u73ed\u7684\u67f3\u5982\u8679\u4f60\u7edd\u5bf9\u73a9\u4e0d\u8fc7\u5979\u3002/03",
                        "/00/00\u67f3\u5982\u8679\uff1f\u6211\u4eec\u73ed\u7684\u4e48\uff1f\u6ca1\u4ec0\u4e48\u5370\u8c61\u554a\u3002/01",
                        "/03/03\u5979\u5f88\u5389\u5bb3\u5462\uff0c\u6211\u5e26\u4f60\u53bb\u6211\u4eec\u5bdd\u5ba4\u627e\u5979\u3002/00",
                    };
                    // Same pattern as level 1, one step higher: winning level 2 sets maxLevel to 3
                    // and unlocks entries 0 to 2.
                    MahjongCanvas.maxLevel = 3;
                    unlock((byte) 2);
                } else {
                    storyLines = new String[]{
                        "/00/00\u5475\u5475\uff0c\u8d62\u4e86\u5462\uff0c\u5c0f\u96ef\u4e0d\u4f1a\u5931\u671b\u4e86\u3002/03",
                        "/01/01\u771f\u4e22\u4eba\uff0c\u5509/01",
                        "/00/00\u6ca1\u5173\u7cfb\u5566\uff0c\u4ee5\u540e\u4e5f\u53ef\u4ee5\u6765\u6d3b\u52a8\u5ba4\u627e\u6211\u73a9\uff0c\u6211\u7ecf\u5e38\u5728\u8fd9\u91cc\u3002/03",
                    };
                }
                break;

            case 3:
                storyLines = null;
                if (won) {
                    storyLines = new String[]{
                        "/00/00\u4f60\u4e0d\u9519\uff0c\u4f60\u8d62\u4e86\u3002/00",
                        "/00/00\u54c8\u54c8\uff01\u770b\u6765\u54b1\u4eec\u5b66\u6821\u6ca1\u6709\u5bf9\u624b\u5566\uff01\u54c7\u54c8\u54c8\uff01/03",
                        "/00/00\u53bb\u9910\u9986!/00",
                        "/00/00\u597d~\u4e00\u8bf4\u809a\u5b50\u90fd\u997f\u4e86\uff01/03",
                        "/02/02\u4e0d\u662f\u53bb\u5403\u996d\uff0c\u9910\u5385\u7684\u674e\u5c0f\u5c0f\u90fd\u53ef\u4ee5\u6253\u8d25\u4f60\u3002/01",
                        "/01/01\u9910\u5385\u674e\u5c0f\u5c0f\uff1f\u4e0d\u662f\u5427\uff01/01",
                        "/01/01\u6211\u8d70\u4e86\u3002/01",
                        "/00/00\u54ce\uff01\u6211\u9001\u4f60\uff01\uff08\u8fd9\u4e2b\u5934\u5b8c\u5168\u90fd\u4e0d\u7406\u6211- -\uff09\u3002/01"
                    };
                    // Winning level 3 sets maxLevel to 4 and unlocks entries 0 to 3. maxLevel is
                    // assigned directly, not raised, so replaying and winning an earlier level
                    // after a later one lowers it back to that level + 1.
                    MahjongCanvas.maxLevel = 4;
                    unlock((byte) 3);
                } else {
                    storyLines = new String[]{
                        "/01/01\u4f60\u8f93\u4e86\u3002/01",
                        "/01/01\u6211\u77e5\u9053\uff0c\u545c\u545c\u3002/01"
                    };
                }
                break;

            case 4:
                storyLines = null;
                if (won) {
                    storyLines = new String[]{
                        "/00/00\u53f8\u5f92\u6d69\u4f60\u8fd8\u771f\u6709\u4e00\u624b\u5462\uff01\u563b\u563b~/03",
                        "/00/00\u5c0f\u5c0f\u4e5f\u662f\u9ad8\u624b\u554a\uff01\u54c8\u54c8\uff01/03",
                        "/02/02\u4f60\u4e5f\u522b\u5f97\u610f\u5462\uff01\u6211\u4e5f\u662f\u6709\u5e08\u5085\u7684\uff01/00",
                        "/03/03\u83ab\u975e\u8fd8\u6709\u9ad8\u9ad8\u624b\uff1f\uff01/03",
                        "/00/00\u5173\u7fce\u554a\uff01\u53ef\u5389\u5bb3\u4e86\uff01\u6211\u7ecf\u5e38\u53bb\u9636\u68af\u6559\u5ba4\u627e\u5979\u73a9\u3002/03",
                        "/03/03\u5173\u7fce\uff1f\u90a3\u4e2a\u51fa\u540d\u7684\u4f53\u80b2\u7cfb\u7684\u6821\u82b1\uff1f\u6211\u53bb\u89c1\u8bc6\u89c1\u8bc6\uff01/00",
                    };
                    // Winning level 4 sets maxLevel to 5 and unlocks entries 0 to 4.
                    MahjongCanvas.maxLevel = 5;
                    unlock((byte) 4);
                } else {
                    storyLines = new String[]{
                        "/02/02\u4f60\u8bf4\u5982\u8679\u8f93\u7ed9\u4f60\uff1f\u4f60\u5c31\u5439\u561b\uff01/00",
                        "/01/01\u989d\u3002\u3002\u6211\u3002\u6211\u3002/01",
                        "/00/00\u4ec0\u4e48\u65f6\u5019\u662f\u771f\u672c\u4e8b\u518d\u6765\u627e\u6211\u5427\uff01\u563b\u563b~/03"
                    };
                }
                break;

            case 5:
                storyLines = null;
                if (won) {
                    storyLines = new String[]{
                        "/00/00\u4ec0\u4e48\u4ec0\u4e48\u6d69~\u4f60\u8fd8\u6709\u4e24\u628a\u5237\u5b50\u54df\uff01/03",
                        "/01/01\u989d\uff0c\u6211\u53eb\u53f8\u5f92\u6d69 - -\uff01/01",
                        "/02/02\u7ba1\u4f60\u4ec0\u4e48\u6d69\uff01\u4f60\u4e5f\u522b\u5f97\u745f\uff01/00",
                        "/01/01\u6211\u53eb\u53f8~\u5f92~\u6d69\uff01- -/01",
                        "/00/00\u4f60\u8981\u771f\u6709\u672c\u4e8b\u4f60\u5c31\u53bb\u6311\u6218\u793e\u56e2\u529e\u516c\u5ba4\u7684\u5c0f\u4f18\u8001\u5e08\uff01/03",
                        "/01/01\u8001\u5e08\uff1f\u90a3\u6211\u80af\u5b9a\u8981\u8bd5\u8bd5\uff01\u54c8\u54c8/03"
                    };
                    // Winning level 5 sets maxLevel to 6 and unlocks entries 0 to 5.
                    MahjongCanvas.maxLevel = 6;
                    unlock((byte) 5);
                } else {
                    storyLines = new String[]{
                        "/03/03\u88ab\u8650\u8212\u670d\u5427\uff01\u54c8\u54c8/03",
                        "/01/01\u4f60\uff0c\uff0c\uff0c\u545c\u545c\u3002\u6211\u8fd8\u4f1a\u518d\u56de\u6765\u7684\uff01/02",
                        "/00/00\u4ec0\u4e48\u65f6\u5019\u518d\u60f3\u627e\u8650\u4e86\u518d\u6765\u627e\u6211\u5427\uff01\u54c8\u54c8\uff01/03",
                    };
                }
                break;

            case 6:
                storyLines = null;
                if (won) {
                    storyLines = new String[]{
                        "/00/00\u53f8\u5f92\u6d69\u662f\u5427\uff0c\u770b\u6765\u6211\u771f\u5f97\u8bf7\u51fa\u5c0f\u4f18\u8001\u5e08\u6765\u4f1a\u4f1a\u4f60\uff01/03",
                        "/03/03\u5c0f\u4f18\u8001\u5e08\u5728\u554a\uff1f\uff01/03",
                        "/02/02\u5979\u53ef\u4e0d\u662f\u548c\u8c01\u90fd\u73a9\u7684\uff01/03",
                        "/03/03\u54c8\u54c8\uff01\u6211\u8fd9\u4e48\u8363\u5e78\u554a\uff01/03",
                    };
                    // Winning level 6 sets maxLevel to 7 and unlocks entries 0 to 6. Entries 7 to
                    // 9 of unlocked are set only by a direct unlock call with a higher level.
                    MahjongCanvas.maxLevel = 7;
                    unlock((byte) 6);
                } else {
                    storyLines = new String[]{
                        "/02/02\u5c31\u4f60\u8fd9\u4e09\u811a\u732b\u7684\u529f\u592b\u4f60\u8fd8\u60f3\u8ddf\u5c0f\u4f18\u8001\u5e08\u73a9\uff01\u8fd8\u592a\u5ae9\u4e86\uff01/03",
                        "/01/01\u771f\u662f\u9690\u85cf\u7684\u9ad8\u624b\u554a\u3002/01",
                    };
                }
                break;

            case 7:
                storyLines = null;
                if (won) {
                    storyLines = new String[]{
                        "/03/03\u9752\u51fa\u4e8e\u84dd\u800c\u80dc\u4e8e\u84dd\u554a\uff01\u5c0f\u5b50\u6709\u524d\u9014\u554a\uff01/00",
                        "/03/03\u771f\uff1f\u771f\u7684\u5417\uff01\u54c8\u54c8\u8c22\u8c22\u5c0f\u4f18\u8001\u5e08\uff01/00",
                        "/00/00\u4e0d\u9519\u4e0d\u9519~\u54b1\u4eec\u5b66\u6821\u4f60\u53ef\u662f\u81ea\u6478\u738b\u4e86\uff01\u7279\u6b64\u9881\u5956\uff01\u54c8\u54c8\uff01/03",
                        "/03/03\u5c0f\u4f18\u8001\u5e08\u4e0d\u8981\u7b11\u6211\u62c9\uff0c\u563f\u563f\u3002/00",
                    };
                    // Level 7 is the last: like level 6 it sets maxLevel to 7 and unlocks up to
                    // entry 6, the last of the seven opponents.
                    MahjongCanvas.maxLevel = 7;
                    unlock((byte) 6);
                } else {
                    storyLines = new String[]{
                        "/01/01\u6709\u70b9\u8f7b\u654c\u54df\uff01\u6211\u8bf4\u4e86\u6211\u6709\u70b9\u5c0f\u5389\u5bb3\u54df\uff01/00",
                        "/01/01\u5475\u3002\u3002\u5475\u3002\u3002\u5509\u3002/00",
                    };
                }
                break;

            default:
                // No lines or progress change for levels outside 1 to 7.
                break;
        }
    }

    /** Clears the chat lines and the speaker labels. */
    public static void clearChatLines() {
        // Clears all three arrays together, so code that reads speakerNames or the chat arrays
        // must handle null until the next load call.
        chatLines = null;
        replyLines = null;
        speakerNames = null;
    }

    /** Speaker labels, opponent first. */
    public static void loadSpeakerNames(byte b) {
        // Only levels 1 to 7 assign the array. Other values leave speakerNames unchanged, and it
        // stays null after clearChatLines.
        switch (b) {
            case 1:
                // Each array holds two labels. In this method index 0 is the opponent and index 1
                // is the player label shared by every level.
                speakerNames = new String[]{"\u5b8b\u831c\u96ef:", "\u53f8\u5f92\u6d69:"};
                break;
            case 2:
                speakerNames = new String[]{"\u82cf\u7389\u742a:", "\u53f8\u5f92\u6d69:"};
                break;
            case 3:
                speakerNames = new String[]{"\u67f3\u5982\u8679:", "\u53f8\u5f92\u6d69:"};
                break;
            case 4:
                speakerNames = new String[]{"\u674e\u5c0f\u5c0f:", "\u53f8\u5f92\u6d69:"};
                break;
            case 5:
                speakerNames = new String[]{"\u5173  \u7fce:", "\u53f8\u5f92\u6d69:"};
                break;
            case 6:
                speakerNames = new String[]{"\u6797\u51b0\u5fc3:", "\u53f8\u5f92\u6d69:"};
                break;
            case 7:
                // Level 7 gives the same order here as in loadSpeakerNamesSwapped, with the
                // opponent first.
                speakerNames = new String[]{"\u5c0f\u4f18\u8001\u5e08:", "\u53f8\u5f92\u6d69:"};
                break;
        }
    }

    /** Speaker labels, player first for levels 2 to 6. */
    public static void loadSpeakerNamesSwapped(byte b) {
        // Callers choose this method or loadSpeakerNames to set which side is index 0. Both accept
        // the same levels and leave speakerNames unchanged for values outside 1 to 7.
        switch (b) {
            case 1:
                // Level 1 is not swapped: it gives the same order as loadSpeakerNames, with the
                // opponent at index 0.
                speakerNames = new String[]{"\u5b8b\u831c\u96ef:", "\u53f8\u5f92\u6d69:"};
                break;
            case 2:
                // From level 2 to 6 the two labels trade places: the player label moves to index 0
                // and the opponent's label to index 1.
                speakerNames = new String[]{"\u53f8\u5f92\u6d69:", "\u82cf\u7389\u742a:"};
                break;
            case 3:
                speakerNames = new String[]{"\u53f8\u5f92\u6d69:", "\u67f3\u5982\u8679:"};
                break;
            case 4:
                speakerNames = new String[]{"\u53f8\u5f92\u6d69:", "\u674e\u5c0f\u5c0f:"};
                break;
            case 5:
                speakerNames = new String[]{"\u53f8\u5f92\u6d69:", "\u5173  \u7fce:"};
                break;
            case 6:
                speakerNames = new String[]{"\u53f8\u5f92\u6d69:", "\u6797\u51b0\u5fc3:"};
                break;
            case 7:
                // Level 7 keeps the opponent first, the same as in loadSpeakerNames.
                speakerNames = new String[]{"\u5c0f\u4f18\u8001\u5e08:", "\u53f8\u5f92\u6d69:"};
                break;
        }
    }

    /**
     * Loads the opponent's chat lines for the given level.
     * chatLines = remarks on the player's moves and delays
     * replyLines = remarks on the opponent's own chi/pong/kong
     */
    public static void loadChatLines(byte b) {
        // Values outside 1 to 7 leave both arrays unchanged. Lines from a previously loaded level
        // stay in place unless clearChatLines ran first.
        switch (b) {
            case 1:
                // chatLines holds 11 lines and replyLines holds 8 for every level. Callers that index
                // these arrays rely on those lengths being the same across levels 1 to 7.
                chatLines = new String[]{
                    "\u7ed9\u4f60\u5403\uff01\u6211\u4e0d\u7a00\u7f55\uff01",
                    "\u554a\uff01\u8fd9\u6837\u7684\u724c\u4f60\u4e5f\u5403\u554a\u3002",
                    "\u770b\u6211\u9001\u591a\u597d\u7684\u724c\u7ed9\u4f60\uff01",
                    "\u62c6\u724c\u90fd\u8ba9\u4f60\u7ed9\u78b0\u4e86\u3002",
                    "\u54df\uff01\u8d8a\u6765\u8d8a\u5389\u5bb3\u4e86\uff01",
                    "\u770b\u6211\u9001\u591a\u597d\u7684\u724c\u7ed9\u4f60\uff01",
                    "\u4f60\u624b\u6c14\u600e\u4e48\u90a3\u4e48\u597d\u554a\uff01",
                    "\u600e\u4e48\u6211\u90fd\u6293\u4e0d\u5230\u6760\u5462\uff1f",
                    "\u60f3\u90a3\u4e48\u4e45\u554a\uff01\u5feb\u6253\u724c\uff01",
                    "\u4f60\u5feb\u70b9\u554a\uff01\u7b49\u6b7b\u4e86\uff01",
                    "\u5929\u90fd\u9ed1\u4e86\uff01\u5feb\uff01",
                };
                // Several strings in these arrays end in a space, and some contain doubled spaces.
                // Those spaces are part of the text handed to any wrapping or drawing code.
                replyLines = new String[]{
                    "\u54ce\u5440\uff01\u6765\u5403\u4e00\u4e2a\uff01\uff01",
                    "\u54c8\u54c8\uff01\u6b63\u597d\u7f3a\u8fd9\u4e2a\u724c\u5566\uff01",
                    "\u770b\u770b\uff01\u6211\u5403\u724c\u54af\uff01",
                    "\u5c0f\u5fc3\u6253\u54df\uff01\u78b0\uff01",
                    "\u54c7\uff01\u9001\u6211\u4e00\u4e2a\u597d\u724c\uff01",
                    "\u54c7\uff01\u9001\u6211\u4e00\u4e2a\u597d\u724c\uff01",
                    "\u7ec8\u4e8e\u6478\u5230\u6760\u5566\uff01",
                    "\u4e0d\u597d\u610f\u601d!\u6760\u4e86\uff01\u54c8\u54c8\uff01",
                };
                break;

            // Same shape as level 1: 11 chatLines and 8 replyLines, so an index that works for one
            // level works for all seven.
            case 2:
                chatLines = new String[]{
                    " \u554a\u54e6\uff01\u88ab\u4f60\u5403\u4e86\u5462\uff01",
                    "\u4e0d\u9519\u54e6\uff01 ",
                    "\u600e\u4e48\u53c8\u5403\u5462\uff1f\u545c\u545c",
                    "\u53f8\u5f92\u540c\u5b66\u624b\u6c14\u597d\u597d\u54e6",
                    "\u53c8\u78b0\u4e86\uff0c\u545c\u545c",
                    "\u597d\u5389\u5bb3\u54e6",
                    "\u53f8\u5f92\u6d69\u4f60\u5f88\u5389\u5bb3\u561b",
                    "\u600e\u4e48\u6211\u6760\u4e0d\u5230\u5462 ",
                    "\u5feb\u4e00\u70b9\u6253\u884c\u5417\uff1f ",
                    "\u7b49\u5f97\u597d\u7d2f\u54e6",
                    "\u8fd8\u5728\u60f3\u561b\uff1f\u80fd\u6253\u4e86\u4e48 ",
                };
                replyLines = new String[]{
                    "\u770b\uff01\u5403\u4e86 ",
                    "\u771f\u597d\uff0c\u5475\u5475,\u597d\u724c ",
                    "\u6765\uff01\u5403\u4e00\u4e2a ",
                    "\u6ce8\u610f\u4e86\uff01\u78b0 ",
                    "\u78b0\u78b0\u78b0\uff01\u5475\u5475 ",
                    "\u6478\u5230\u4e2a\u6760\uff01\u597d\u9ad8\u5174\u54e6\uff01 ",
                    "\u6760\u4e86\uff01\u4e0d\u8981\u5c0f\u770b\u6211\u54e6 \uff01",
                    "\u4e0d\u597d\u610f\u601d!\u6760\u4e86\uff01\u54c8\u54c8\uff01",
                };
                break;

            case 3:
                chatLines = new String[]{
                    "\u5403\u8d27 ",
                    "\u4e0d\u9519\uff0c\u7b49\u7740 ",
                    "\u53c8\u5403\uff0c\u6709\u5b8c\u6ca1\u5b8c ",
                    "\u4ec0\u4e48\u90fd\u78b0 ",
                    "\u6253\u5f97\u4e0d\u9519 ",
                    "\u53c8\u78b0\uff0c\u4ec0\u4e48\u724c\u90fd\u8981 ",
                    "\u4f60\u624b\u6c14\u5f88\u597d",
                    "\u6760\u4e86\u4e2a\u4ec0\u4e48 ",
                    "\u5feb\u6253\uff0c\u522b\u58a8\u8ff9 ",
                    "\u6253\u724c\uff01\u5728\u641e\u4ec0\u4e48 ",
                    "\u4e0d\u5feb\u70b9\u6253\u5c31\u8ba4\u8f93\uff01 ",
                };
                replyLines = new String[]{
                    "\u5403 ",
                    "\u6211\u53c8\u5403\u4e86 ",
                    "\u770b\uff0c\u5403\u724c ",
                    "\u78b0 ",
                    "\u8fd9\u724c\u4e0d\u9519\uff0c\u78b0 ",
                    "\u6760 ",
                    "\u6211\u6760\u4e86 \uff01",
                    "\u4e0d\u597d\u610f\u601d!\u6760\u4e86\uff01\u54c8\u54c8\uff01",
                };
                break;

            case 4:
                chatLines = new String[]{
                    "\u5403\u561b~\u4eba\u5bb6\u4e0d\u7a00\u7f55 ",
                    "\u4f60\u770b\u6211\u7ed9\u4f60\u591a\u597d\u7684\u724c\u5403\u561b ",
                    "\u4f60\u600e\u4e48\u53c8\u5403\u4e86\u5462 ",
                    "\u4eba\u5bb6\u62c6\u724c\u90fd\u8ba9\u4f60\u7ed9\u78b0\u4e86\u5566 ",
                    "\u4f60\u4e5f\u7ed9\u6211\u4e2a\u597d\u724c\u78b0\u78b0\u554a ",
                    "\u6253\u5f97\u5f88\u597d\u561b ",
                    "\u4f60\u624b\u6c14\u600e\u4e48\u90a3\u4e48\u597d\u5462 ",
                    "\u6211\u4e5f\u8981\u6765\u4e2a\u6760 ",
                    "\u60f3\u90a3\u4e48\u4e45\u554a\uff01\u5feb\u70b9\u5566 ",
                    "\u600e\u4e48\u8fd8\u6ca1\u6253\u554a\uff01\u5feb\u4e00\u70b9\u597d\u4e0d\u597d ",
                    "\u7b49\u82b1\u90fd\u8c22\u4e86\u5566\uff01\u51fa\u724c\u51fa\u724c ",
                };
                replyLines = new String[]{
                    "\u563b\u563b\uff01\u770b\u6211\u5403 ",
                    "\u6b63\u597d\u7f3a\u8fd9\u4e2a\u724c\u5566 ",
                    "\u54df\uff01\u7ed9\u6211\u4e2a\u597d\u724c ",
                    "\u5c0f\u5fc3\u6253\u54df\uff01\u78b0 ",
                    "\u78b0\u54af ",
                    "\u7ec8\u4e8e\u6478\u5230\u6760\u5566\uff01\u563b\u563b ",
                    "\u4e0d\u597d\u610f\u601d!\u6760\u4e86\uff01\u563b\u563b \uff01",
                    "\u6760\u6760\u6760  \uff01",
                };
                break;

            case 5:
                chatLines = new String[]{
                    "\u540c\u5b66\u4f60\u600e\u4e48\u90a3\u4e48\u80fd\u5403",
                    "\u4e5f\u9001\u6211\u5403\u4e00\u4e2a\u554a ",
                    "\u8fd9\u79cd\u724c\u4e5f\u5403 ",
                    "\u5c0f\u5b50\u624b\u6c14\u4e0d\u9519\u554a ",
                    "\u4f60\u4e5f\u7ed9\u6211\u4e2a\u597d\u724c\u78b0\u78b0\u554a ",
                    "\u5f88\u4f1a\u6253\u561b ",
                    "\u81ed\u5c0f\u5b50\u8fd0\u6c14\u5f88\u597d\u554a ",
                    "\u6760\u5b8c\u8d76\u7d27\u6253\u724c ",
                    "\u81ed\u5c0f\u5b50\u8d76\u7d27\u6253\u724c ",
                    "\u600e\u4e48\u8fd8\u6ca1\u6253\u554a\uff01\u5feb\u4e00\u70b9 ",
                    "\u4f60\u5728\u60f3\u4ec0\u4e48\u554a\uff01\u5feb\u51fa\u724c ",
                };
                replyLines = new String[]{
                    "\u5176\u5b9e\u6211\u4e5f\u662f\u5f88\u80fd\u5403\u7684\uff01\u54c8\u54c8",
                    "\u4e0d\u9519\u4e0d\u9519\uff01\u597d\u724c",
                    "\u54df\uff01\u7ed9\u6211\u4e2a\u597d\u724c ",
                    "\u6ce8\u610f\u4e86\uff01\u78b0 ",
                    "\u770b\u6211\u78b0 ",
                    "\u6478\u5230\u4e2a\u6760\uff01\u54c8\u54c8 ",
                    "\u4e0d\u597d\u610f\u601d!\u6760\u4e86\uff01\u54c8\u54c8 \uff01",
                    "\u6760\u6760\u6760  \uff01",
                };
                break;

            case 6:
                chatLines = new String[]{
                    "\u4f60\u600e\u4e48\u5c31\u77e5\u9053\u5403 ",
                    "\u8fd9\u79cd\u724c\u4e5f\u8981\uff01 ",
                    "\u4f60\u770b\uff01\u6211\u7ed9\u4f60\u591a\u597d\u7684\u724c\u5403 ",
                    "\u62c6\u724c\u90fd\u8ba9\u4f60\u7ed9\u78b0\u4e86 ",
                    "\u4f60\u4e5f\u7ed9\u6211\u4e2a\u597d\u724c\u78b0\u78b0\u554a ",
                    "\u6253\u5f97\u5f88\u597d\u561b ",
                    "\u4f60\u624b\u6c14\u600e\u4e48\u90a3\u4e48\u597d\u5462 ",
                    "\u6211\u4e5f\u8981\u6765\u4e2a\u6760 ",
                    "\u60f3\u90a3\u4e48\u4e45\u554a\uff01\u5feb\u6253\u724c ",
                    "\u600e\u4e48\u8fd8\u6ca1\u6253\u554a\uff01\u5feb\u4e00\u70b9 ",
                    "\u8111\u5b50\u60f3\u4ec0\u4e48\u53bb\u4e86\uff01\u51fa\u724c\u51fa\u724c ",
                };
                replyLines = new String[]{
                    "\u54c8\uff01\u770b\u6211\u5403 ",
                    "\u54c8\u54c8\uff01\u6b63\u597d\u7f3a\u8fd9\u4e2a\u724c\u5566 ",
                    "\u54df\uff01\u7ed9\u6211\u4e2a\u597d\u724c ",
                    "\u5c0f\u5fc3\u6253\u54df\uff01\u78b0 ",
                    "\u78b0\u54af ",
                    "\u7ec8\u4e8e\u6478\u5230\u6760\u5566 ",
                    "\u4e0d\u597d\u610f\u601d!\u6760\u4e86\uff01\u54c8\u54c8 \uff01",
                    "\u6760\u6760\u6760  \uff01",
                };
                break;

            // Level 7 also has 11 chatLines and 8 replyLines, keeping the fixed lengths across
            // every case.
            case 7:
                chatLines = new String[]{
                    "\u4e5f\u7ed9\u8001\u5e08\u4e00\u5f20\u724c\u5403\u554a ",
                    "\u53f8\u5f92\u6d69\u4f60\u53c8\u5403\u554a ",
                    "\u5403\u4e86\u5feb\u6253\u54e6 ",
                    "\u4f60\u624b\u6c14\u4e0d\u9519\u554a ",
                    "\u6253\u5f97\u5f88\u597d\u561b ",
                    "\u4f60\u8fd8\u771f\u662f\u4e00\u4e2a\u724c\u90fd\u4e0d\u653e\u8fc7\u5594 ",
                    "\u8fd0\u6c14\u5f88\u597d\u561b ",
                    "\u6765\u6765\u6765\uff01\u7ed9\u6211\u4e5f\u6478\u4e2a\u6760 ",
                    "\u60f3\u90a3\u4e48\u4e45\u554a\uff01\u5feb\u6253\u724c ",
                    "\u600e\u4e48\u8fd8\u6ca1\u6253\u554a\uff01\u5feb\u4e00\u70b9 ",
                    "\u53f8\u5f92\u6d69\uff01\u51fa\u724c\u5462 ",
                };
                replyLines = new String[]{
                    "\u9001\u6211\u4e00\u4e2a\u5403",
                    "\u6069\uff1f\uff01\u6b63\u597d\u7f3a\u8fd9\u4e2a\u724c\u54e6 ",
                    "\u54df\uff01\u7ed9\u6211\u4e2a\u597d\u724c ",
                    "\u5c0f\u5fc3\u6253\u54df\uff01\u78b0",
                    "\u78b0\u78b0\u78b0\uff01\u54c8\u54c8 ",
                    "\u7ec8\u4e8e\u6478\u5230\u6760\u5566 ",
                    "\u4e0d\u597d\u610f\u601d!\u6760\u4e86\uff01\u5475\u5475 \uff01",
                    "\u6760\u6760\u6760  \uff01",
                };
                break;
        }
    }

    // =========================================================
    // Map resource loader  ("/map.bin")
    // =========================================================

    public int mapCount = 0;

    /** Cumulative-offset index read from the map resource. */
    public static byte[] entryOffsets;

    /**
     * Holds the raw bytes of the last entry read by load. loadBlock sets it back to null once the
     * record is extracted, so outside load it is normally null.
     */
    public  byte[] mapData = null;
    /**
     * The 14 values extracted from the chosen record. load sets it to null first, so after an
     * exception it stays null rather than holding the previous level's values.
     */
    public  byte[] presetTiles = null;
    /**
     * Used by the character-by-character branch of wordWrap. The word-boundary branch measures
     * with Font.getDefaultFont() instead.
     */
    public  static Font smallFont;

    static {
        // Created once at class load and shared by every wrap call.
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    // ----------------------------------------------------------
    // Open the resource and read the cumulative-offset index
    // ----------------------------------------------------------
    private DataInputStream open(String resourceName, int entry) throws IOException {
        // A new stream over the resource is opened on every call, and it starts at byte 0. The
        // header and index must be consumed before the seek below.
        DataInputStream dis = new DataInputStream(
                getClass().getResourceAsStream(resourceName));
        // The count is a 2-byte big-endian unsigned value, from 0 to 65535.
        mapCount  = dis.readUnsignedShort();          // entry count (big-endian)
        // Four bytes per entry. For example, a count of 5 gives a 20-byte index holding five
        // cumulative end offsets.
        entryOffsets = new byte[mapCount * 4];        // 4 bytes per offset entry
        // readFully blocks until the whole index is read. If the resource ends early it throws
        // EOFException.
        dis.readFully(entryOffsets, 0, entryOffsets.length); // read index in one call

        // Offsets in the index are relative to the first byte after the index, so 0 means the
        // start of the data area.
        int start = 0;
        // An entry of -1 selects the last entry, mapCount - 1. Entry 0 needs no lookup because
        // it starts at offset 0 of the data area.
        if (entry == -1) { entry = mapCount - 1; }
        if (entry > 0) {
            // Entry n starts where entry n - 1 ends, so its start is index slot n - 1. For
            // example, entry 3 reads the int at bytes 8..11 of entryOffsets.
            start = readInt(entryOffsets, (entry - 1) * 4);
        }
        // The stream now sits at the first data byte, so skipping start bytes lands on the first
        // byte of the requested entry.
        dis.skipBytes(start);                          // seek to the requested entry
        // The caller must read from the returned stream and then call close, which also clears
        // entryOffsets.
        return dis;
    }

    // ----------------------------------------------------------
    // Decode 14 big-endian shorts (stored as bytes) of block
    // record, starting at byte 11 of the entry
    // ----------------------------------------------------------
    private void loadBlock(byte[] mapBytes, int record) {
        // Each record is 14 shorts, or 28 bytes, after an 11-byte lead-in. For example,
        // record 2 gives base 2 × 28 + 11 = 67, so bytes 67..94 are read.
        int base = (record * 14 * 2) + 11;   // base offset for the 14 values

        // A new 14-element array is made on every call, so an earlier reference held by other code
        // keeps its old values.
        presetTiles = new byte[14];
        for (int i = 0; i < 14; i++) {
            // readShort gives a value from 0 to 65535, and the cast keeps only its low 8 bits. For
            // example, bytes 0x01 0x05 give 261, which is stored as 5.
            presetTiles[i] = (byte) readShort(mapBytes, base);
            // Each value takes two bytes, so after the loop base has moved 28 bytes past the
            // record start.
            base += 2;
        }
        // Once the 14 values are copied into presetTiles, the raw entry is dropped. Only
        // presetTiles is still held after load() returns.
        mapData = null;   // free large raw array
    }

    // ----------------------------------------------------------
    // Public API: load a level of map data
    // ----------------------------------------------------------
    public final void load(int entry, int record) throws Exception {
        // Both fields are cleared before any I/O. If open or the read throws, neither field holds
        // data from an earlier load.
        presetTiles = null;
        mapData = null;
        // mapData was set to null on the line above, so this test is always true and every call
        // reads from the resource again.
        if (mapData == null) {
            // open() fills entryOffsets and getEntrySize() reads it. close() sets entryOffsets back
            // to null, so the size must be taken before the stream is closed.
            DataInputStream dis = open("/map.bin", entry);
            // Entry -1 is mapped to the last entry here as well, matching what open did. The size
            // must be read from entryOffsets before close runs.
            mapData = new byte[getEntrySize(entry == -1 ? mapCount - 1 : entry)];
            // Fills the whole array, exactly one entry long. It throws EOFException if the
            // resource holds fewer bytes than the index claims.
            dis.readFully(mapData);
            // Closes the stream and clears the static index. After this line getEntrySize cannot
            // be used until open runs again.
            close(dis);
        }
        // record picks a 28-byte record inside the loaded entry. It must fit in it: 11 +
        // (record + 1) × 28 can be at most the entry size.
        loadBlock(mapData, record);
    }

    // ----------------------------------------------------------
    // Internal helpers
    // ----------------------------------------------------------
    private static void close(DataInputStream dis) throws Exception {
        // Closing releases the resource stream. Any IOException from close propagates out of load.
        dis.close();
        // entryOffsets is static, so clearing it here affects every DialogueLoader instance, not
        // just this one.
        entryOffsets = null;
    }

    /** Reads 2 bytes at pos as a big-endian unsigned short. */
    private static int readShort(byte[] b, int pos) {
        // Each byte is masked with 255 to undo sign extension. For example, bytes 0x01 0x2C give
        // 256 + 44 = 300, and 0xFF 0xFF gives 65535, not -1.
        return ((b[pos] & 255) << 8) + (b[pos + 1] & 255);
    }

    /** Reads 4 bytes at pos as a big-endian signed integer. */
    private static int readInt(byte[] b, int pos) {
        // The masks drop sign extension on each byte, and the top byte shifted by 24 sets the
        // sign. A top byte of 0x80 or more gives a negative result.
        return  ((b[pos]     & 255) << 24)
              + ((b[pos + 1] & 255) << 16)
              + ((b[pos + 2] & 255) <<  8)
              + ((b[pos + 3] & 255));
    }

    /**
     * Returns the byte length of entry i.
     * Entry i spans [index[i-1], index[i]) in the data stream,
     * except entry 0 which starts at offset 0.
     */
    private static int getEntrySize(int i) {
        // Entry 0 starts at data offset 0, so its size is just its own end offset.
        int start = 0;
        if (i > 0) {
            // For i > 0 the start is the previous entry's end. For example, with end offsets 100,
            // 250 and 400, entry 1 is 250 - 100 = 150 bytes and entry 0 is 100 bytes.
            start = readInt(entryOffsets, (i - 1) * 4);
        }
        // Needs entryOffsets to still be loaded and i below mapCount. Otherwise readInt throws on
        // a null array or reads past its end.
        return readInt(entryOffsets, i * 4) - start;
    }

    // =========================================================
    // Text wrapping utility
    // =========================================================
    /**
     * Wraps text into a Vector of lines.
     *
     * @param list     Output Vector to receive wrapped lines
     * @param str      Input string to wrap
     * @param maxWidth Maximum pixel width per line
     * @param type     0 = character-by-character wrap (CJK)
     *                 1 = word-boundary wrap (Latin)
     */
    public static void wordWrap(Vector list, String str, int maxWidth, int type) {

        // ---- Character-by-character (for CJK / mixed text) ----
        if (type == 0) {
            // Start index of the line being built. Each cut moves it to the first character that
            // did not fit.
            int lastCut = 0;
            // For an empty string the loop does not run, so nothing is added to list.
            for (int i = 0; i < str.length(); i++) {
                // On the last character the remaining text must be flushed, because no later step
                // would add it.
                if (i == str.length() - 1) {
                    // Last character — check width then flush
                    if (smallFont.substringWidth(str, lastCut, (i + 1) - lastCut) >= maxWidth) {
                        list.addElement(str.substring(lastCut, i));
                        list.addElement(str.substring(i, i + 1));
                    } else {
                        // Otherwise the rest of the string, from lastCut to the end, is one final
                        // line.
                        list.addElement(str.substring(lastCut, i + 1));
                    }
                } else {
                    // Cut when accumulated width reaches maxWidth
                    if (smallFont.substringWidth(str, lastCut, (i + 1) - lastCut) >= maxWidth) {
                        // The line stops just before i, and character i begins the next line. For
                        // example, with 12-pixel characters and maxWidth 30, i = 2 measures 36, so
                        // characters 0 and 1 form a line and lastCut becomes 2.
                        list.addElement(str.substring(lastCut, i));
                        lastCut = i;
                    }
                }
            }
            // Returning here keeps the word-boundary branch from also running for type 0. Any type
            // other than 0 or 1 adds nothing to list.
            return;
        }

        // ---- Word-boundary wrap (for Latin / space-separated text) ----
        if (type == 1) {
            // Holds the words split out of str before they are measured.
            Vector wordList = new Vector();
            int i = 0, k = 0;

            // Split by spaces; text after the last space is the last word
            int offset = str.indexOf(' ', 0);
            // Each space ends a word. Two spaces in a row produce an empty word between them, and
            // a leading space produces an empty first word.
            while (offset != -1) {
                wordList.addElement(str.substring(i, offset));
                i = offset + 1;
                offset = str.indexOf(' ', i);
            }
            // Text after the last space, or the whole string if it has no space, is added as the
            // final word. A trailing space adds nothing here.
            if (i < str.length()) {
                wordList.addElement(str.substring(i));
            }

            // Accumulate words until line would exceed maxWidth
            StringBuffer lineBuf = new StringBuffer();
            // Words are taken in order, and each word goes on the current line or starts a new
            // one. No word is ever split.
            for (k = 0; k < wordList.size(); k++) {
                // Measures with the default font, not smallFont. The buffer's width already
                // includes the space added after each previous word.
                if (Font.getDefaultFont().stringWidth(lineBuf.toString())
                    + Font.getDefaultFont().stringWidth((String) wordList.elementAt(k)) > maxWidth) {
                    // If the next word would overflow, the current buffer becomes a line and the
                    // word starts a fresh one. For example, with maxWidth 50, 20-pixel words and a
                    // 5-pixel space, "ab cd " (50) plus "ef" (20) overflows, so "ab cd " is
                    // emitted.
                    list.addElement(lineBuf.toString());
                    lineBuf.delete(0, lineBuf.length());
                }
                lineBuf.append((String) wordList.elementAt(k));
                // Every word is followed by a space, so each emitted line ends with one trailing
                // space.
                lineBuf.append(' ');
                // After the last word the buffer is flushed, so the final line is added even if it
                // never overflowed.
                if (k == wordList.size() - 1) {
                    list.addElement(lineBuf.toString());
                    lineBuf.delete(0, lineBuf.length());
                }
            }
        }
    }
}
