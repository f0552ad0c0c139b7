/*
 * Runs a two-player mahjong table in which player 0 acts through key input and player 1 through
 * the built-in turn logic. Each player's tiles live in one column of tileGrid: rows below
 * columnCount hold declared melds in groups of three, the rows above hold concealed tiles, and row
 * 13 holds a fourteenth tile after a draw or claim. Discards stack in discardGrid and undealt
 * tiles sit in wall. newGame fills the wall and deals, paintDeal animates the deal and moves phase
 * from 3 to 4, and paintFrame then runs every frame, calling updateTurn to advance turns and
 * claims and drawing the table, animations and chat. The win tests canWinWith, canWinWithDrawn and
 * arrangeMelds fill winningHand, which handChecker and countFan read for scoring, after which
 * computeWinnings, drawSettlement and handleSettlementKey settle money and start the next round or
 * end the match.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MahjongTable {
	/**
	 * Set when drawFromWall finds the wall too short or a discard pile full, and also by every
	 * tile-drawing helper given a code outside 0..36 or equal to 9, 19 or 29; paintFrame then
	 * moves phase to 100 and draws the drawn-game screen.
	 */
	public boolean drawnGame;
	/**
	 * Step counter shared by paintDeal, which counts frames up to 15, and updateTurn, which counts
	 * to 5 for a turn step and to 10 for a claim. Setting it to -5 adds ten more counts before the
	 * next turn step.
	 */
	public int turnTimer = 0;
	// wall[0] holds the number of tiles left, the tiles follow from index 1
	public short[] wall = new short[137];
	// tiles are coded as suit * 10 + rank, honours are 30..36; second index is the player
	public int[][] tileGrid = new int[14][2];
	// discardGrid[0][player] holds the number of discards of that player
	public int[][] discardGrid = new int[40][2];
	/**
	 * Rows at the top of each player's tileGrid column taken by melds; it starts at 0 and only
	 * grows by 3, kongs included because their fourth tile is a marker row. Concealed tiles start
	 * at this row, so hand loops run from columnCount[p] to 12 or 13.
	 */
	public int[] columnCount = new int[2];
	/**
	 * Player 0's cursor row, where 13 is the drawn tile. Left and right wrap between
	 * columnCount[0] and 13, and drawTiles shifts every tile right of the cursor by 8 pixels to
	 * set the selected one apart.
	 */
	public int selectTile = 13;
	/**
	 * 0 is the key-driven player; any other value makes updateTurn hand the step to aiTurn, and
	 * passing the turn moves it between 0 and 1.
	 */
	public int curPlayer;
	/**
	 * -1 while no chi choice is open; otherwise the index in chiOptions of the first tile of the
	 * chosen pair, from 1 to chiOptions[0] - 1.
	 */
	public int chiChoice = -1;
	/**
	 * 1 while curPlayer holds 14 tiles and must discard; 0 after a discard, when a claim or a draw
	 * comes next.
	 */
	public int hasDrawn = 1;
	public int discardCount;
	/**
	 * Claim being shown: drawActionIcon draws the chi, peng and gang buttons for 0, 1 and 2 and
	 * button_hu for 4 and 5, and drawActionAnimation picks the sliding meld animation for 0, 1 and
	 * 2.
	 */
	public byte claimIcon = 0;
	/**
	 * Multiplies totalFan in computeWinnings. countFan sets it to 10 on every call, so a 3-fan
	 * hand gives totalFan 30 and a win of 300.
	 */
	public int pointMultiplier = 100;
	/**
	 * Player who receives the fourteenth tile and moves first; advanceDealer changes it only after
	 * the other player wins.
	 */
	public int dealer = 0;
	public int roundWind = 0;
	/**
	 * -1 while no one has won, set by dealTiles and by paintFrame on a drawn game; otherwise the
	 * player index passed to declareWin.
	 */
	public int winner;
	/**
	 * chiOptions[0] says how many candidate tiles follow in slots 1..4. A choice is the adjacent
	 * pair at chiChoice and chiChoice + 1.
	 */
	public int[] chiOptions = new int[5];
	public boolean canChi;
	public boolean canKong;
	public boolean canPeng;
	public boolean canHu;
	public boolean autoPlay;
	/**
	 * Winning arrangement with four melds in rows 0..11 and the pair in rows 12..13, kong markers
	 * replaced by the tile itself. buildWinningHand and arrangeMelds fill it; getPongs, getChows,
	 * canWinWith and countTile or findTile with player 5 read it.
	 */
	public int[] winningHand = new int[14];
	/**
	 * Claim waiting for updateTurn: 1 peng, 2 kong on a discard, 3 kong from the claimant's own
	 * tiles, 4 chi, and 0 when none is pending.
	 */
	public int pendingClaim = 0;
	public int winAmount;
	/**
	 * Amount paid on the settlement key; drawSettlement copies winAmount into it every frame and
	 * the win counter climbs toward it.
	 */
	public int settledAmount;
	/**
	 * Player whose claim updateTurn carries out once turnTimer reaches 10; -1 while none is
	 * pending, which is also the condition for normal turn steps to run.
	 */
	public int claimant = -1;
	/**
	 * Stage of the round as the code uses it: 3 while dealing, 4 for normal turns, 10 while player
	 * 0 has a claim offer, 20 right after declareWin, 30 for the result and 100 for a drawn game.
	 * paintDeal moves 3 to 4, drawTable moves 20 to 30 and paintFrame sets 100.
	 */
	public int phase;
	/**
	 * Flags read by countFan, where index 80 gates the self-drawn line, and partly cleared by
	 * isThirteenOrphans; newGame sets every entry to true.
	 */
	public boolean[] fanEnabled = new boolean[82];
	/**
	 * Icon the opponent shows through drawAiAction: 1 chi, 2 peng, 3 kong, 4 a win on player 0's
	 * discard, 5 a self-drawn win, and 0 for nothing.
	 */
	public int aiAction;
	/**
	 * Set when player 0's discard lets the opponent win; paintFrame then holds the win icon for
	 * winDelay frames before the result animation.
	 */
	private boolean winPending = false;
	/**
	 * Frames or steps still to wait before a win is shown; handleKey and autoDiscard set 15,
	 * dealTiles sets 3, and aiTurn spends it before an opponent's self-drawn win.
	 */
	private byte winDelay = 3;
	/**
	 * Text lines of the score breakdown, filled by countFan with the summary line last and shown
	 * three at a time from fanScroll; dealTiles replaces it each deal.
	 */
	public Vector fanList = new Vector<>();
	/**
	 * Frame counter advanced by paintFrame; actionStartFrame and paintSettlement's delay are
	 * measured against it, and the result stage keeps resetting it to 20.
	 */
	public int frameCount = 20;
	public int skipPlayer = 1;
	public int skipCooldown = 20;
	/**
	 * Frame from which drawActionAnimation measures its window; claims set it to frameCount + 10,
	 * so the window opens ten frames late.
	 */
	private long actionStartFrame = 0L;
	public boolean sevenPairs;
	public boolean thirteenOrphans;
	public boolean knittedHand;
	public boolean selfDrawn;
	public byte fanScroll = 0;
	public byte fanScrollMax = 0;
	/**
	 * True when winner is not 0 in the round being settled; paintSettlement sets it before
	 * showSettlement, and computeWinnings and countFan read it, so that order matters.
	 */
	public static boolean playerLost = false;
	public MahjongCanvas gameScreen;
	public HandChecker handChecker = null;
	public DialogueLoader presetLoader;
	public int winAnimation = 0;
	public boolean winAnimationPending;
	public int winAnimationX = 77;
	public boolean actionMenuVisible;
	public boolean idleRemark;
	public int idleTimer = 0;
	public boolean idleChatVisible;
	public int chatTimer = 0;
	public int chatIndex = 0;
	public boolean chatLinePending = true;
	public byte replyChatType = 0;
	public boolean replyChatVisible;
	public int chatBubbleOffsetY = 30;
	public int chatTextOffsetY = 20;
	public boolean autoDiscardPending;
	public boolean tianTing;
	public boolean autoDiscardOnDraw;
	public int chiTileFirst;
	public int chiTileSecond;
	public int chiTileThird;
	public boolean readyHand;
	public byte menuBlinkTimer = 0;
	public int menuBounce = 0;
	public int pengTile = 0;
	public int claimTile = 0;
	public int actionMenuOffsetX = 15;
	public int actionMenuOffsetY = 27;
	public int chiButtonOffsetX = 1;
	public int chiButtonOffsetY = 13;
	public int huButtonOffsetX = 13;
	public int huButtonOffsetY = -1;
	public int pengButtonOffsetX = 27;
	public int pengButtonOffsetY = 14;
	public int kongButtonOffsetX = 14;
	public int kongButtonOffsetY = 32;
	public int bigFrameOffsetX = 31;
	public int bigFrameOffsetY = 39;
	public boolean skyEye;
	public int revealTimer = 0;
	public int opponentHandOffsetX = 37;
	public int opponentHandOffsetY = 47;
	/**
	 * Counters of tiles taken from the wall's tail by kongs; consumeWallTail lowers them one after
	 * the other.
	 */
	public int wallTailLeft = 4;
	public int wallTailRight = 4;
	public int discardPopupTimer = 0;
	public boolean discardPopupVisible;
	public int discardPopupTile = 0;
	public boolean swapHands;
	public boolean declaringReady;
	public int dealOffsetX = 2;
	public static int maxWinAmount = 0;
	public int totalFan = 0;
	public int settleTopMargin = 20;
	public int settleLineGap = 30;
	public boolean settlingWin;
	public boolean settlingTotal;
	public static int shownWin = 0;
	public static int shownTotal = 0;
	public boolean settlementDone;
	public int digitSize = 9;
	public int lastClaimTile;
	/**
	 * Set by canWinWith for a normal win from the copies of the claimed tile in winningHand: one
	 * copy gives 2, two give 1, three give 3 unless rows 12 or 13 hold it (then 4), and four give
	 * 4; -1 until such a win is found in a round.
	 */
	public int claimWaitType = -1;
	/**
	 * Player 0's concealed tiles split for the ready test, one row per suit with honours in the
	 * fourth, holding rank + 1 and -1 for empty slots.
	 */
	public int[][] suitTiles = new int[4][14];
	public int claimCount = 0;
	public int lastDrawnTile;
	public int drawWaitType = -1;
	public int tileWidth = 12;
	public int tileHeight = 21;
	public int tileOffsetX = 10;
	public byte autoDiscardTimer = 0;
	public int handOffsetX = 15;
	public int handOffsetY = 85;
	public int playerWaitTicks = 0;
	public boolean roundInProgress = true;
	public int animationFrame = 0;
	public int[] chiSlotX = {33, 66, 99};
	public int slideStepFirst = 0;
	public int slideStepSecond = 0;
	public int slideStepThird = 0;
	public boolean redrawBackground;
	public int chiTileY = 114;
	public int chiTileOffsetX = -10;
	public boolean shakeTiles;
	public boolean shakeLast;
	public boolean secondPlaced;
	public boolean thirdPlaced;
	public int[] kongSlotX = {33, 66, 99, 132};
	public int[] kongTileX = {25, 58, 91, 124};
	public int meldFrameY = 110;
	public int kongTileY = 115;
	public int[] pengSlotX = {98, 82, 114};
	public int[] pengTileX = {91, 75, 107};
	public int[] pengTileY = {66, 113, 113};
	/**
	 * Hand rows marked in swap mode; applySwap exchanges each marked row with a wall tile and then
	 * clears them.
	 */
	public boolean[] swapMarks = new boolean[14];
	public boolean swapMode;
	public int swapCursor = 0;
	public boolean pickMode;
	/**
	 * Count per tile code that pickNextTile requires to be above 0 before it will put that code in
	 * row 13.
	 */
	public int[] tileStock = new int[37];
	public int pickedTile = 0;
	public int[] shuffleOrder = new int[9];
	public int shuffleCount = 0;
	public int suitStart = 0;

	/**
	 * Each table owns a DialogueLoader for preset hands and a HandChecker built on this table.
	 */
	public MahjongTable(MahjongCanvas gameScreen) {
		this.gameScreen = gameScreen;
		presetLoader = new DialogueLoader();
		handChecker = new HandChecker(this);
	}

	/**
	 * Chooses the win animation from the first pattern that matches, in a fixed order from seven
	 * pairs down to the self-drawn bonus, with plainWinTip as the fallback. Clearing
	 * winAnimationPending makes drawActionIcon call it only once per win.
	 */
	private void pickWinAnimation() {
		if (sevenPairs) {
			winAnimation = DialogueLoader.sevenPairsTip;
		} else if (handChecker.isFullFlush()) {
			winAnimation = DialogueLoader.fullFlushTip;
		} else if (handChecker.isAllPongs()) {
			winAnimation = DialogueLoader.allPongsTip;
		} else if (handChecker.isPureStraight()) {
			winAnimation = DialogueLoader.pureStraightTip;
		} else if (handChecker.isTripleTriplet()) {
			winAnimation = DialogueLoader.tripleTripletTip;
		} else if (handChecker.isMixedTripleChow()) {
			winAnimation = DialogueLoader.mixedTripleChowTip;
		} else if (handChecker.isHalfFlush()) {
			winAnimation = DialogueLoader.halfFlushTip;
		} else if (fanEnabled[80] && selfDrawn) {
			winAnimation = DialogueLoader.selfDrawnTip;
		} else {
			winAnimation = DialogueLoader.plainWinTip;
		}
		winAnimationPending = false;
	}

	/**
	 * Runs one frame of play. updateTurn is called twice, before and after the table is drawn, so
	 * each frame advances the turn counters by two steps. At phase 30 the result animation plays,
	 * and when its play call returns -1 the next state depends on money: with both players above 0
	 * it is state 13, otherwise story mode loads the story and goes to state 28, and any other
	 * mode saves and goes to state 7.
	 */
	public final void paintFrame(Graphics graphics) {
		frameCount++;
		// A ready or declaring hand may not claim melds, so the meld offers are cleared on every
		// frame.
		if (readyHand || declaringReady) {
			canPeng = false;
			canChi = false;
			canKong = false;
		}
		if (!drawnGame) {
			idleTimer++;
		}
		if (skyEye) {
			revealTimer++;
		}
		// Equality makes the idle remark fire once, on the 250th frame without a reset; resetIdle
		// restarts the count.
		if (idleTimer == 250 && !drawnGame) {
			idleRemark = true;
			idleChatVisible = true;
			chatIndex = MahjongCanvas.randomRange(8, 10);
		}
		drawNumber(graphics, gameScreen.opponentMoney, 6, 2, 30);
		updateTurn();
		drawTable(graphics);
		if (DialogueLoader.state == 11) {
			drawNumber(graphics, gameScreen.roleMoney, 6, 88, 190);
		}
		updateTurn();
		drawActionAnimation(graphics);
		if (gameScreen.isStart) {
			drawIdleChat(graphics);
			drawReplyChat(graphics);
		}
		if (phase == 30) {
			drawTiles(graphics);
			// A win on player 0's discard first holds aiAction 4 for winDelay frames (15, set by
			// the discard), then continues as the branch below does.
			if (winPending) {
				if (winDelay > 0) {
					aiAction = 4;
					winAnimationPending = true;
					winDelay--;
				} else {
					aiAction = 0;
					frameCount = 20;
					// A winner other than 0 plays the win animation at winAnimationX; whoever has
					// no money left decides the match result.
					if (winner != 0) {
						gameScreen.playerWon = true;
						if (gameScreen.actAnim.play(graphics, winAnimation, winAnimationX, 100, false, false) == -1) {
							if (gameScreen.roleMoney <= 0) {
								gameScreen.playerWon = false;
							} else if (gameScreen.opponentMoney <= 0) {
								gameScreen.playerWon = true;
							}
							if (gameScreen.roleMoney > 0 && gameScreen.opponentMoney > 0) {
								gameScreen.setState((byte) 13);
							} else if (DialogueLoader.storyMode) {
								DialogueLoader.loadStory(MahjongCanvas.storyLevel, gameScreen.playerWon);
								DialogueLoader.loadSpeakerNames(MahjongCanvas.storyLevel);
								gameScreen.setState((byte) 28);
							} else {
								gameScreen.saveLevel();
								gameScreen.setState((byte) 7);
							}
						}
					} else {
						// A win by player 0 plays speedAnim and then goes to state 30, restarting
						// that animation at frame 0.
						gameScreen.playerWon = false;
						if (gameScreen.speedAnim.play(graphics, 0, 0, 100, false, false) == -1) {
							gameScreen.setState((byte) 30);
							gameScreen.speedAnim.setFrame(0);
						}
					}
				}
			} else {
				aiAction = 0;
				frameCount = 20;
				if (winner != 0) {
					if (gameScreen.actAnim.play(graphics, winAnimation, winAnimationX, 100, false, false) == -1) {
						if (gameScreen.roleMoney <= 0) {
							gameScreen.playerWon = false;
						} else if (gameScreen.opponentMoney <= 0) {
							gameScreen.playerWon = true;
						}
						if (gameScreen.roleMoney > 0 && gameScreen.opponentMoney > 0) {
							gameScreen.setState((byte) 13);
							gameScreen.actAnim.setFrame(0);
						} else if (DialogueLoader.storyMode) {
							DialogueLoader.loadStory(MahjongCanvas.storyLevel, gameScreen.playerWon);
							DialogueLoader.loadSpeakerNames(MahjongCanvas.storyLevel);
							gameScreen.setState((byte) 28);
						} else {
							gameScreen.saveLevel();
							gameScreen.setState((byte) 7);
						}
					}
				} else {
					gameScreen.playerWon = false;
					if (gameScreen.speedAnim.play(graphics, 0, -40, 60, false, false) == -1) {
						gameScreen.setState((byte) 30);
						gameScreen.speedAnim.setFrame(0);
						resetAnimation();
					}
				}
			}
		}
		if (aiAction != 0) {
			drawAiAction(graphics);
		}
		// A drawn game overrides the phase on every frame and clears winner, so advanceDealer
		// leaves the dealer in place.
		if (drawnGame) {
			phase = 100;
			drawDrawnGame(graphics);
			winner = -1;
		}
	}

	/**
	 * Waits, then shows the settlement. Starting from the 20 that paintFrame sets at the result
	 * stage, it takes 31 calls to pass 50, or 16 to pass 35 after an opponent win. After that it
	 * redraws the settlement every call with playerLost set from winner.
	 */
	public final void paintSettlement(Graphics graphics) {
		int delay = 50;
		if (winner == 1) {
			delay = 35;
		}
		if (frameCount > delay) {
			if (winner != 0) {
				playerLost = true;
				showSettlement(graphics, true);
				return;
			}
			playerLost = false;
			showSettlement(graphics, true);
			return;
		}
		frameCount++;
	}

	/**
	 * Draws the drawn-game screen: a black fill, the over image centred, and the caption twice,
	 * first at x - 1 in colour 0 and then at x in colour -1, which gives a one-pixel shadow.
	 */
	private void drawDrawnGame(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 220);
		graphics.drawImage(gameScreen.over, DialogueLoader.centerX, DialogueLoader.centerY,
				Graphics.HCENTER | Graphics.VCENTER);
		graphics.setColor(0);
		graphics.drawString("\u6d41\u5c40\u6263\u9664100\u5143", DialogueLoader.centerX - 1, 205,
				Graphics.HCENTER | Graphics.BOTTOM);
		graphics.setColor(-1);
		graphics.drawString("\u6d41\u5c40\u6263\u9664100\u5143", DialogueLoader.centerX, 205,
				Graphics.HCENTER | Graphics.BOTTOM);
		gameScreen.drawSoftKeys(-1, 5);
	}

	/**
	 * Maps an icon code to a button image at (x, y). Code 3 draws nothing, 6 draws xianbigPai1,
	 * and 4 also settles the win animation while winAnimationPending is set.
	 */
	private void drawActionIcon(Graphics graphics, int icon, int x, int y) {
		switch (icon) {
			case 0:
				graphics.drawImage(gameScreen.button_chi, x, y, Graphics.TOP | Graphics.LEFT);
				return;
			case 1:
				graphics.drawImage(gameScreen.button_peng, x, y, Graphics.TOP | Graphics.LEFT);
				return;
			case 2:
				graphics.drawImage(gameScreen.button_gang, x, y, Graphics.TOP | Graphics.LEFT);
				return;
			case 3:
				return;
			case 4:
				graphics.drawImage(gameScreen.button_hu, x, y, Graphics.TOP | Graphics.LEFT);
				if (winAnimationPending) {
					pickWinAnimation();
					return;
				}
				break;
			case 5:
				graphics.drawImage(gameScreen.button_hu, x, y, Graphics.TOP | Graphics.LEFT);
				return;
			case 6:
				graphics.drawImage(gameScreen.xianbigPai1, x, y, Graphics.TOP | Graphics.LEFT);
				break;
			default:
				break;
		}
	}

	/**
	 * Shows the idle bubble while chatTimer is 11..34 and hides all chat once it passes 35.
	 * drawReplyChat advances the same counter, so with both bubbles open it moves two per frame.
	 */
	private void drawIdleChat(Graphics graphics) {
		if (!idleChatVisible) {
			return;
		}
		chatTimer++;
		if (chatTimer > 10 && chatTimer < 35) {
			drawChatBubble(graphics);
			return;
		}
		if (chatTimer > 35) {
			hideChat();
			chatTimer = 0;
		}
	}

	/**
	 * Same timing as drawIdleChat, for the reply bubble that drawAiAction sets up.
	 */
	private void drawReplyChat(Graphics graphics) {
		if (!replyChatVisible) {
			return;
		}
		chatTimer++;
		if (chatTimer > 10 && chatTimer < 35) {
			drawReplyBubble(graphics);
			return;
		}
		if (chatTimer > 35) {
			hideChat();
			chatTimer = 0;
		}
	}

	/**
	 * Clears the idle remark and restarts the 250-frame idle count; most key actions call it.
	 */
	private void resetIdle() {
		idleRemark = false;
		idleTimer = 0;
	}

	/**
	 * Hides both bubbles and resets idle timing, so a new idle remark needs another 250 frames.
	 */
	private void hideChat() {
		idleChatVisible = false;
		replyChatVisible = false;
		replyChatType = 0;
		resetIdle();
	}

	/**
	 * Draws the bubble and chatLines[chatIndex]. With no idle remark and claimIcon outside 0..2,
	 * only the empty bubble appears.
	 */
	private void drawChatBubble(Graphics graphics) {
		graphics.drawImage(gameScreen.gatalk, 0, 50 - chatBubbleOffsetY, Graphics.TOP | Graphics.LEFT);
		if (idleRemark) {
			MahjongCanvas.drawString(graphics, DialogueLoader.chatLines[chatIndex], 6, 70 - chatTextOffsetY, 0, 0,
					100, 60, MahjongCanvas.smallFont, 2);
			return;
		}
		switch (claimIcon) {
			case 0:
				{
					MahjongCanvas.drawString(graphics, DialogueLoader.chatLines[chatIndex], 6, 70 - chatTextOffsetY,
							0, 0, 100, 60, MahjongCanvas.smallFont, 2);
					return;
				}
			case 1:
				{
					MahjongCanvas.drawString(graphics, DialogueLoader.chatLines[chatIndex], 6, 70 - chatTextOffsetY,
							0, 0, 100, 60, MahjongCanvas.smallFont, 2);
					return;
				}
			case 2:
				{
					MahjongCanvas.drawString(graphics, DialogueLoader.chatLines[chatIndex], 6, 70 - chatTextOffsetY,
							0, 0, 100, 60, MahjongCanvas.smallFont, 2);
					break;
				}
			default:
				break;
		}
	}

	/**
	 * Draws replyLines[chatIndex] for replyChatType 1..3; drawAiAction sets the type together with
	 * a chatIndex from a matching range.
	 */
	private void drawReplyBubble(Graphics graphics) {
		graphics.drawImage(gameScreen.gatalk, 0, 50 - chatBubbleOffsetY, Graphics.TOP | Graphics.LEFT);
		switch (replyChatType) {
			case 1:
				{
					MahjongCanvas.drawString(graphics, DialogueLoader.replyLines[chatIndex], 6,
							70 - chatTextOffsetY, 0, 0, 100, 60, MahjongCanvas.smallFont, 2);
					return;
				}
			case 2:
				{
					MahjongCanvas.drawString(graphics, DialogueLoader.replyLines[chatIndex], 6,
							70 - chatTextOffsetY, 0, 0, 100, 60, MahjongCanvas.smallFont, 2);
					return;
				}
			case 3:
				{
					MahjongCanvas.drawString(graphics, DialogueLoader.replyLines[chatIndex], 6,
							70 - chatTextOffsetY, 0, 0, 100, 60, MahjongCanvas.smallFont, 2);
					break;
				}
			default:
				break;
		}
	}

	/**
	 * Plays the claim animation while frameCount - actionStartFrame is at most 20, except after an
	 * opponent win. Example: a claim at frame 100 sets actionStartFrame to 110, so the window
	 * lasts through frame 130 and the meld slides begin at frame 115. Once the window ends,
	 * resetAnimation runs and the action menu becomes visible.
	 */
	private void drawActionAnimation(Graphics graphics) {
		if (winner != 1 && frameCount - actionStartFrame <= 20L) {
			drawTableAnimation(graphics);
			if (gameScreen.isLoadingComplete && frameCount - actionStartFrame > 4L) {
				if (claimIcon == 0) {
					drawChiAnimation(graphics);
				} else if (claimIcon == 1) {
					drawPengAnimation(graphics);
				} else if (claimIcon == 2) {
					drawKongAnimation(graphics);
				}
			}
			// The win icon sits at y 20, above the meld icons at y 110, and both shake by
			// randomRange(0, 2) each frame.
			if (claimIcon == 4) {
				drawActionIcon(graphics, claimIcon, 65 + MahjongCanvas.randomRange(0, 2), 20 + MahjongCanvas.randomRange(0, 2));
				return;
			}
			drawActionIcon(graphics, claimIcon, 65 + MahjongCanvas.randomRange(0, 2), 110 + MahjongCanvas.randomRange(0, 2));
			return;
		}
		resetAnimation();
		actionMenuVisible = true;
	}

	/**
	 * Turns aiAction into the opponent's icon and reply chat. chatIndex is picked only once per
	 * claim, because chatLinePending stays false until updateTurn resolves the claim. Code 5 draws
	 * no icon and resets winStreak.
	 */
	private void drawAiAction(Graphics graphics) {
		int icon = 0;
		if (aiAction == 1) {
			icon = 0;
			replyChatType = 1;
			if (chatLinePending) {
				chatIndex = MahjongCanvas.randomRange(0, 2);
				chatLinePending = false;
			}
		} else if (aiAction == 2) {
			icon = 1;
			replyChatType = 2;
			if (chatLinePending) {
				chatIndex = MahjongCanvas.randomRange(3, 5);
				chatLinePending = false;
			}
		} else if (aiAction == 3) {
			icon = 2;
			replyChatType = 3;
			if (chatLinePending) {
				chatIndex = MahjongCanvas.randomRange(6, 7);
				chatLinePending = false;
			}
		} else if (aiAction == 4) {
			icon = 4;
		} else if (aiAction == 5) {
			icon = 5;
			DialogueLoader.winStreak = 0;
		}
		if (icon != 5 && aiAction != 0) {
			drawActionIcon(graphics, icon, 7 + MahjongCanvas.randomRange(0, 2), 7 + MahjongCanvas.randomRange(0, 2));
			return;
		}
		DialogueLoader.winStreak = 0;
	}

	/**
	 * Keys on the settlement screen, active only at phase 30 or 100 after the counters finish. 4
	 * and 256 scroll the fan list within 0..fanScrollMax. 8192 applies settledAmount to the
	 * opponent's money (taken off when player 0 won, added when the opponent won), then either
	 * starts the next round with advanceDealer while both players have money, or ends the match:
	 * story mode records the level and loads its story, other modes raise versusLevel on a win,
	 * unlock versusLevel - 1 and save.
	 */
	public final void handleSettlementKey(int key) {
		if (phase == 30 || phase == 100) {
			if (key == 4 && settlementDone) {
				if (fanScroll > 0) {
					fanScroll--;
					return;
				}
			} else if (key == 256 && settlementDone) {
				if (fanScroll < fanScrollMax) {
					fanScroll++;
					return;
				}
			} else if (key == 8192 && settlementDone) {
				if (!playerLost) {
					// If settledAmount is still below winAmount when the key arrives, the full
					// winAmount is paid.
					if (settledAmount < winAmount) {
						settledAmount = winAmount;
					}
					addOpponentMoney(-settledAmount);
					if (gameScreen.roleMoney <= 0) {
						gameScreen.playerWon = false;
					} else if (gameScreen.opponentMoney <= 0) {
						gameScreen.playerWon = true;
					}
					if (gameScreen.roleMoney > 0 && gameScreen.opponentMoney > 0) {
						gameScreen.setState((byte) 26);
						advanceDealer();
						playerLost = false;
						resetSettlement();
					} else {
						if (DialogueLoader.storyMode) {
							// maxLevel rises only on a match win and never past 10.
							if (gameScreen.playerWon && MahjongCanvas.maxLevel < 10) {
								MahjongCanvas.maxLevel++;
							}
							gameScreen.markLevelResult(MahjongCanvas.storyLevel);
							DialogueLoader.loadStory(MahjongCanvas.storyLevel, gameScreen.playerWon);
							DialogueLoader.loadSpeakerNames(MahjongCanvas.storyLevel);
							gameScreen.setState((byte) 28);
							resetSettlement();
						} else {
							if (gameScreen.playerWon) {
								MahjongCanvas.versusLevel++;
							}
							DialogueLoader.unlock((byte) (MahjongCanvas.versusLevel - 1));
							gameScreen.saveLevel();
							gameScreen.setState((byte) 7);
							resetSettlement();
						}
						gameScreen.actAnim.setFrame(0);
					}
					playerLost = false;
				} else {
					addOpponentMoney(settledAmount);
					if (gameScreen.roleMoney <= 0) {
						gameScreen.playerWon = false;
					} else if (gameScreen.opponentMoney <= 0) {
						gameScreen.playerWon = true;
					}
					if (gameScreen.roleMoney > 0 && gameScreen.opponentMoney > 0) {
						gameScreen.setState((byte) 26);
						advanceDealer();
					} else {
						if (DialogueLoader.storyMode) {
							if (gameScreen.playerWon && MahjongCanvas.maxLevel < 10) {
								MahjongCanvas.maxLevel++;
							}
							gameScreen.markLevelResult(MahjongCanvas.storyLevel);
							DialogueLoader.loadStory(MahjongCanvas.storyLevel, gameScreen.playerWon);
							DialogueLoader.loadSpeakerNames(MahjongCanvas.storyLevel);
							gameScreen.setState((byte) 28);
						} else {
							if (gameScreen.playerWon) {
								MahjongCanvas.versusLevel++;
							}
							DialogueLoader.unlock((byte) (MahjongCanvas.versusLevel - 1));
							gameScreen.saveLevel();
							gameScreen.setState((byte) 7);
						}
						gameScreen.actAnim.setFrame(0);
					}
					playerLost = false;
				}
				MahjongCanvas.clearKeys(0L);
			}
		}
	}

	/**
	 * Handles one key during play. In phases 30 and 100, 8192 charges player 0 100, ends the match
	 * if that leaves no money and otherwise starts the next round when the round is over or drawn,
	 * then returns; in other phases it opens the pause screen when no offer is open. Every other
	 * key goes through the checks below: ready declaration, the 1024 menu, navigation and discard
	 * while nothing is offered, the chi choice, claim keys while an offer is open, swap and pick
	 * modes, and tutorial hints.
	 */
	public final void handleKey(int key) {
		if (phase != 30 && phase != 100) {
			if (key == 8192 && !canPeng && !canChi && !canKong && !canHu) {
				gameScreen.pauseScreen = 6;
				gameScreen.setState((byte) 21);
			}
		} else if (key == 8192) {
			addPlayerMoney(-100);
			if (gameScreen.roleMoney <= 0) {
				if (DialogueLoader.storyMode) {
					gameScreen.markLevelResult(MahjongCanvas.storyLevel);
					DialogueLoader.loadStory(MahjongCanvas.storyLevel, false);
					DialogueLoader.loadSpeakerNames(MahjongCanvas.storyLevel);
					gameScreen.setState((byte) 28);
				} else {
					gameScreen.saveLevel();
					gameScreen.setState((byte) 7);
				}
			} else if (!roundInProgress || drawnGame) {
				gameScreen.setState((byte) 26);
				advanceDealer();
			}
			DialogueLoader.winStreak = 0;
			return;
		}
		// 2048 starts a ready declaration, allowed only while player 0 holds 14 tiles and is not
		// yet ready; the hand is tested after the next discard.
		if (key == 2048 && !drawnGame) {
			if (curPlayer == 0 && hasDrawn == 1 && !readyHand) {
				declaringReady = true;
			}
			resetIdle();
			MahjongCanvas.clearKeys(5L);
		}
		if (key == 1024 && !canPeng && !canChi && !canKong && !canHu && !drawnGame) {
			gameScreen.markLevelResult((byte) 20);
			gameScreen.setState((byte) 20);
			resetIdle();
			pickMode = false;
			MahjongCanvas.clearKeys(5L);
		}
		if (!canChi && !canPeng && !canKong && !canHu && !swapMode && !pickMode
				&& (!gameScreen.hintVisible || !gameScreen.hintActive || !gameScreen.hintLocked)) {
			if (key == 16 && curPlayer == 0 && hasDrawn == 1 && !readyHand && !declaringReady) {
				// Example with columnCount[0] 3: moving left from row 3 wraps to 13, and moving
				// right from 13 wraps to 3.
				selectTile = selectTile <= columnCount[0] ? 13 : selectTile - 1;
				resetIdle();
				MahjongCanvas.clearKeys(0L);
			} else if (key == 64 && curPlayer == 0 && hasDrawn == 1 && !readyHand && !declaringReady) {
				selectTile = selectTile >= 13 ? columnCount[0] : selectTile + 1;
				resetIdle();
				MahjongCanvas.clearKeys(0L);
			} else if (key == 32 && curPlayer == 0 && hasDrawn == 1 && !drawnGame && !canHu) {
				gameScreen.firstActionDone = 1;
				gameScreen.firstActionShown = 1;
				discardCount++;
				discardGrid[0][0]++;
				discardGrid[discardGrid[0][0]][0] = tileGrid[selectTile][0];
				discardPopupTile = tileGrid[selectTile][0];
				for (int slot = selectTile; slot < 13; slot++) {
					tileGrid[slot][0] = tileGrid[slot + 1][0];
				}
				sortHand(0, columnCount[0], 12);
				selectTile = 13;
				hasDrawn = 0;
				int claimer;
				// A win on this discard can only be the opponent's, since checkWinOnDiscard never
				// tests the discarder; winPending makes paintFrame hold the win icon for 15 frames
				// first.
				if ((claimer = checkWinOnDiscard()) != -1) {
					winPending = true;
					winDelay = 15;
					declareWin(claimer);
				} else {
					// Short-circuit order: once a kong claim is set up, peng and chi are not
					// tested.
					if (!checkKongOnDiscard(-1) && !checkPengOnDiscard(-1) && !checkChiOnDiscard()) {
						curPlayer++;
					}
				}
				if (readyHand) {
					canPeng = false;
					canChi = false;
					canKong = false;
				}
				// The ready test runs on the 13 tiles left after the discard: seven-pairs
				// readiness first, then the sorted greedy scan, then the per-suit isReadyHand,
				// each filling suitTiles-based or copied data without touching the hand.
				if (declaringReady) {
					prepareSuitTiles();
					if (isSevenPairsReady()) {
						readyHand = true;
					} else if (!isMeldReady()) {
						readyHand = isReadyHand();
					} else {
						readyHand = isMeldReady();
					}
				}
				if (!readyHand) {
					declaringReady = false;
				}
				resetIdle();
				discardPopupTimer = 0;
				discardPopupVisible = true;
				MahjongCanvas.clearKeys(0L);
			}
			if (key == 4096 && curPlayer == 0 && !drawnGame) {
				gameScreen.setState((byte) 21);
				resetIdle();
				MahjongCanvas.clearKeys(0L);
			} else if (key == 8192) {
				resetIdle();
				MahjongCanvas.clearKeys(0L);
			}
		}
		if (!canChi && !canHu && !canPeng && !canKong) {
			// While a chi choice is open, 16 and 64 move between pairs and 32 builds the chosen
			// run.
			if (chiChoice != -1) {
				if (key == 16) {
					chiChoice = chiChoice == 1 ? 1 : chiChoice - 1;
					MahjongCanvas.clearKeys(0L);
				} else if (key == 64) {
					// The last valid choice is chiOptions[0] - 1, because choice k uses the
					// options at k and k + 1.
					chiChoice = chiChoice == chiOptions[0] - 1 ? chiChoice : chiChoice + 1;
					MahjongCanvas.clearKeys(0L);
				} else if (key == 32) {
					actionStartFrame = frameCount + 10;
					claimIcon = 0;
					int discarded = discardGrid[discardGrid[0][curPlayer]][curPlayer];
					chiTileFirst = discarded;
					for (int slot = columnCount[0]; slot < 13; slot++) {
						if (tileGrid[slot][0] == chiOptions[chiChoice]) {
							tileGrid[slot][0] = tileGrid[columnCount[0]][0];
							break;
						}
					}
					for (int slot = columnCount[0] + 1; slot < 13; slot++) {
						if (tileGrid[slot][0] == chiOptions[chiChoice + 1]) {
							tileGrid[slot][0] = tileGrid[columnCount[0] + 1][0];
							break;
						}
					}
					tileGrid[13][0] = tileGrid[columnCount[0] + 2][0];
					if (discarded < chiOptions[chiChoice]) {
						tileGrid[columnCount[0]][0] = discarded;
						chiTileFirst = discarded;
						tileGrid[columnCount[0] + 1][0] = chiOptions[chiChoice];
						chiTileSecond = chiOptions[chiChoice];
						tileGrid[columnCount[0] + 2][0] = chiOptions[chiChoice + 1];
						chiTileThird = chiOptions[chiChoice + 1];
					} else {
						tileGrid[columnCount[0]][0] = chiOptions[chiChoice];
						if (discarded < chiOptions[chiChoice + 1]) {
							chiTileFirst = discarded - 1;
							tileGrid[columnCount[0] + 1][0] = discarded;
							chiTileSecond = tileGrid[columnCount[0] + 1][0];
							tileGrid[columnCount[0] + 2][0] = chiOptions[chiChoice + 1];
							chiTileThird = chiOptions[chiChoice + 1];
						} else {
							tileGrid[columnCount[0] + 1][0] = chiOptions[chiChoice + 1];
							chiTileSecond = chiOptions[chiChoice + 1];
							tileGrid[columnCount[0] + 2][0] = discarded;
							chiTileThird = discarded;
						}
					}
					// The run takes three meld rows and the discard leaves the opponent's pile;
					// player 0 now holds 14 tiles and must discard.
					columnCount[0] += 3;
					hasDrawn = 1;
					discardGrid[0][curPlayer]--;
					curPlayer = 0;
					chiChoice = -1;
					chiOptions[0] = 0;
					phase = 4;
					sortHand(0, columnCount[0], 13);
					MahjongCanvas.clearKeys(3L);
				}
			}
		} else {
			// 4 with a win offer calls declareWin(0); winStreak counts 1, 2, 3, 4 on successive
			// wins and then returns to 0.
			if (key == 4 && canHu) {
				resetAnimation();
				actionMenuVisible = false;
				actionStartFrame = frameCount + 10;
				canKong = false;
				canChi = false;
				canPeng = false;
				canHu = false;
				phase = 4;
				claimIcon = 4;
				winAnimationPending = true;
				declareWin(0);
				autoDiscardOnDraw = false;
				if (DialogueLoader.winStreak <= 3) {
					DialogueLoader.winStreak++;
				} else {
					DialogueLoader.winStreak = 0;
				}
				gameScreen.advanceHint();
				if (gameScreen.hintClosePending) {
					gameScreen.closeHint();
				}
				MahjongCanvas.clearKeys(5L);
				return;
			}
			// 256 with a kong offer: hasDrawn 0 means the offer came from a discard and claimKong
			// takes it, hasDrawn 1 means a kong in the player's own 14 tiles via declareKong. Both
			// leave hasDrawn 0, so updateTurn later draws the replacement tile.
			if (key == 256 && canKong) {
				if (gameScreen.firstActionDone == 0) {
					gameScreen.firstActionDone = 1;
					gameScreen.firstActionShown = 1;
				}
				chatIndex = MahjongCanvas.randomRange(6, 7);
				actionMenuVisible = false;
				actionStartFrame = frameCount + 10;
				canKong = false;
				canChi = false;
				canPeng = false;
				canHu = false;
				if (hasDrawn == 0) {
					claimIcon = 2;
					claimKong(0);
					claimCount++;
				} else if (hasDrawn == 1) {
					claimIcon = 2;
					declareKong(0);
				}
				phase = 4;
				autoDiscardOnDraw = false;
				readyHand = false;
				consumeWallTail();
				gameScreen.advanceHint();
				MahjongCanvas.clearKeys(5L);
				return;
			}
			// 16 with a chi offer: claimChi builds the run at once when only one fits; with
			// several it leaves chiChoice at 1, and the animation start is set only when the
			// choice key builds the run.
			if (key == 16 && canChi) {
				if (gameScreen.firstActionDone == 0) {
					gameScreen.firstActionDone = 1;
					gameScreen.firstActionShown = 1;
				}
				hideChat();
				chatIndex = MahjongCanvas.randomRange(0, 2);
				actionMenuVisible = false;
				canKong = false;
				canChi = false;
				canPeng = false;
				canHu = false;
				claimChi(0);
				if (chiOptions[0] == 0) {
					actionStartFrame = frameCount + 10;
				}
				claimIcon = 0;
				if (chiOptions[0] != 0) {
					chiChoice = 1;
				} else {
					chiChoice = -1;
				}
				claimCount++;
				autoDiscardOnDraw = false;
				readyHand = false;
				gameScreen.advanceHint();
				MahjongCanvas.clearKeys(5L);
				return;
			}
			if (key == 64 && canPeng) {
				if (gameScreen.firstActionDone == 0) {
					gameScreen.firstActionDone = 1;
					gameScreen.firstActionShown = 1;
				}
				chatIndex = MahjongCanvas.randomRange(3, 5);
				actionMenuVisible = false;
				actionStartFrame = frameCount + 10;
				canKong = false;
				canChi = false;
				canPeng = false;
				canHu = false;
				claimIcon = 1;
				claimPeng(0);
				phase = 4;
				autoDiscardOnDraw = false;
				MahjongCanvas.clearKeys(5L);
				return;
			}
			// 8192 declines every offer, except while a hint is both active and locked.
			if (key == 8192 && (!gameScreen.hintActive || !gameScreen.hintLocked)) {
				canKong = false;
				canChi = false;
				canPeng = false;
				canHu = false;
				// Passing: after an opponent discard (curPlayer 1) the player draws; after the
				// player's own discard the turn goes to the opponent.
				if (hasDrawn == 0) {
					if (curPlayer >= 1) {
						curPlayer = 0;
						drawTile();
					} else {
						curPlayer++;
					}
				}
				phase = 4;
				MahjongCanvas.clearKeys(0L);
				return;
			}
		}
		// Swap mode: 16 and 64 move swapCursor with the same wrap as selectTile, 4 marks the row
		// under it and 32 exchanges all marked rows with the wall.
		if (swapMode) {
			if (key == 16) {
				swapCursor = swapCursor <= columnCount[0] ? 13 : swapCursor - 1;
				MahjongCanvas.clearKeys(0L);
			} else if (key == 64) {
				swapCursor = swapCursor >= 13 ? columnCount[0] : swapCursor + 1;
				MahjongCanvas.clearKeys(0L);
			} else if (key == 32) {
				applySwap();
			} else if (key == 4) {
				setSwapMark(swapCursor, true);
			}
		} else if (pickMode) {
			if (key == 16) {
				pickNextTile();
				MahjongCanvas.clearKeys(0L);
			} else if (key == 64) {
				pickNextTile();
				MahjongCanvas.clearKeys(0L);
			} else if (key == 32) {
				pickMode = false;
			}
		}
		// During a tutorial step any key is spent on the hint: step 1 hides it, and steps 2 and 3
		// advance or close it and return to step 0.
		if (DialogueLoader.tutorialStep == 1) {
			if (key != 0) {
				gameScreen.hintVisible = false;
				MahjongCanvas.clearKeys(0L);
				return;
			}
		} else if (DialogueLoader.tutorialStep == 2) {
			if (key != 0) {
				if (gameScreen.hintActive) {
					gameScreen.advanceHint();
				}
				DialogueLoader.tutorialStep = 0;
				MahjongCanvas.clearKeys(0L);
				return;
			}
		} else if (DialogueLoader.tutorialStep == 3 && key != 0) {
			if (gameScreen.hintClosePending) {
				gameScreen.closeHint();
			}
			DialogueLoader.tutorialStep = 0;
			MahjongCanvas.clearKeys(0L);
		}
	}

	/**
	 * Discards the drawn tile in row 13 for auto play, with the same claim checks as a manual
	 * discard; selectTile 13 makes the shift loop empty. drawTiles calls it once autoDiscardTimer
	 * passes 110.
	 */
	private void autoDiscard() {
		if (!canKong && !canHu && !swapMode && !pickMode && curPlayer == 0 && hasDrawn == 1) {
			gameScreen.firstActionDone = 1;
			gameScreen.firstActionShown = 1;
			discardCount++;
			discardGrid[0][0]++;
			discardGrid[discardGrid[0][0]][0] = tileGrid[13][0];
			selectTile = 13;
			for (int slot = selectTile; slot < 13; slot++) {
				tileGrid[slot][0] = tileGrid[slot + 1][0];
			}
			sortHand(0, columnCount[0], 12);
			hasDrawn = 0;
			int claimer;
			if ((claimer = checkWinOnDiscard()) != -1) {
				winPending = true;
				winDelay = 15;
				declareWin(claimer);
				return;
			}
			if (!checkKongOnDiscard(-1) && !checkPengOnDiscard(-1) && !checkChiOnDiscard()) {
				curPlayer++;
			}
		}
	}

	/**
	 * Starts a fresh round: every fan flag on, a full wall, no melds and empty discard piles, then
	 * startRound deals. startRound relies on this, since it clears neither columnCount nor the
	 * piles.
	 */
	public final void newGame() {
		gameScreen.tianTingChosen = false;
		for (int i = fanEnabled.length - 1; i >= 0; i--) {
			fanEnabled[i] = true;
		}
		wall[0] = 136;
		// four copies of each tile, skipping the unused ranks 9, 19 and 29
		for (int i = 0; i < 136; i++) {
			// Example: i = 35 gives i / 4 = 8 and code 8; i = 36 gives i / 4 = 9, suit 1 and code
			// 10; i = 132 gives i / 4 = 33, suit 3 and code 36.
			wall[i + 1] = (short) (i / 4 / 9 * 10 + (i / 4 - i / 4 / 9 * 9));
		}
		for (int i = 0; i < 2; i++) {
			columnCount[i] = 0;
			discardGrid[0][i] = 0;
		}
		startRound();
	}

	/**
	 * Resets per-round flags and counters, deals, gives the turn to the dealer and switches to
	 * state 12; phase 3 is the value paintDeal later moves to 4.
	 */
	private void startRound() {
		drawnGame = false;
		declaringReady = false;
		readyHand = false;
		autoPlay = false;
		canHu = false;
		canPeng = false;
		canKong = false;
		canHu = false;
		canChi = false;
		drawnGame = false;
		gameScreen.startDialogOpen = true;
		aiAction = 0;
		winAmount = 0;
		wallTailRight = 4;
		wallTailLeft = 4;
		phase = 3;
		hasDrawn = 1;
		dealTiles();
		winPending = false;
		selfDrawn = false;
		curPlayer = dealer;
		sevenPairs = false;
		thirteenOrphans = false;
		knittedHand = false;
		lastClaimTile = -1;
		claimWaitType = -1;
		lastDrawnTile = -1;
		drawWaitType = -1;
		fanScroll = 0;
		fanScrollMax = 0;
		settledAmount = 0;
		gameScreen.firstActionDone = 0;
		gameScreen.firstActionShown = 0;
		gameScreen.setState((byte) 12);
	}

	/**
	 * Takes a random tile and closes the gap by shifting the rest down, so the remaining wall
	 * keeps its order. Once 10 or fewer tiles remain, or either pile holds 28 discards, the round
	 * is drawn and -1 is returned instead: with wall[0] = 11 a tile is drawn, with 10 none is.
	 */
	private int drawFromWall() {
		if (wall[0] > 10 && discardGrid[0][0] < 28 && discardGrid[0][1] < 28) {
			int index = MahjongCanvas.randomRange(1, wall[0]);
			short tile = wall[index];
			wall[0]--;
			for (int i = index; i <= wall[0]; i++) {
				wall[i] = wall[i + 1];
			}
			return tile;
		}
		drawnGame = true;
		return -1;
	}

	/**
	 * Removes one copy of tile: the count drops first, then the last matching position within the
	 * old count is removed by shifting the rest down.
	 */
	private void removeFromWall(int tile) {
		wall[0]--;
		int found = -100;
		for (int i = 1; i <= wall[0] + 1; i++) {
			if (wall[i] == tile) {
				found = i;
			}
		}
		if (found > 0) {
			for (int i = found; i <= wall[0]; i++) {
				wall[i] = wall[i + 1];
			}
		}
	}

	/**
	 * Deals 13 tiles to each player and a fourteenth to the dealer. With tianTing set, which
	 * applies to one deal only, player 0 gets a preset hand: a random number is split into two
	 * load arguments (137 gives load(1, 37)), those tiles are taken out of the wall, and the
	 * opponent then draws normally.
	 */
	private void dealTiles() {
		if (tianTing) {
			tianTing = false;
			int preset = MahjongCanvas.randomRange(0, 171);
			try {
				presetLoader.load(preset / 100, preset % 100);
			} catch (Exception ex) {
				// a preset that fails to load is ignored
			}
			for (int i = 0; i < 13; i++) {
				removeFromWall(presetLoader.presetTiles[i]);
				tileGrid[i][0] = presetLoader.presetTiles[i];
			}
			sortHand(1, columnCount[1], 12);
			for (int i = 0; i < 13; i++) {
				tileGrid[i][1] = drawFromWall();
			}
		} else {
			for (int i = 0; i < 13; i++) {
				tileGrid[i][0] = drawFromWall();
				tileGrid[i][1] = drawFromWall();
			}
		}
		// A short pause before an opponent's self-drawn win in this round.
		winDelay = 3;
		// The fourteenth tile goes to the dealer, who plays first.
		tileGrid[13][dealer] = drawFromWall();
		chiOptions[0] = 0;
		winner = -1;
		chiChoice = -1;
		// The score lines of the last round are replaced by an empty list.
		fanList = null;
		fanList = new Vector<>();
	}

	/**
	 * Player 0's draw into row 13, done only while the hand holds 13 tiles; the new tile is then
	 * checked for a kong and a self-drawn win. It writes to player 0's column while
	 * canWinWithDrawn reads curPlayer's, so callers set curPlayer to 0 first.
	 */
	private void drawTile() {
		if (hasDrawn == 0) {
			tileGrid[13][0] = drawFromWall();
			hasDrawn = 1;
			canKong = canDeclareKong();
			if (autoPlay && autoDiscardOnDraw) {
				autoDiscardPending = true;
				autoDiscardTimer = 0;
			}
			canHu = canWinWithDrawn();
		}
	}

	/**
	 * Gives the top discard to player as a peng. The two matching concealed tiles are swapped into
	 * rows columnCount and columnCount + 1, rows columnCount + 2..12 shift one row higher to free
	 * a row, and the three rows are filled with the tile. The player then holds 14 tiles (hasDrawn
	 * 1) and the turn, and the discard leaves its pile.
	 */
	private void claimPeng(int player) {
		int tile = discardGrid[discardGrid[0][curPlayer]][curPlayer];
		for (int i = columnCount[player]; i <= 12; i++) {
			if (tileGrid[i][player] == tile) {
				tileGrid[i][player] = tileGrid[columnCount[player]][player];
				break;
			}
		}
		for (int i = columnCount[player] + 1; i <= 12; i++) {
			if (tileGrid[i][player] == tile) {
				tileGrid[i][player] = tileGrid[columnCount[player] + 1][player];
				break;
			}
		}
		for (int i = 12; i >= columnCount[player] + 2; i--) {
			tileGrid[i + 1][player] = tileGrid[i][player];
		}
		int[] firstRow = tileGrid[columnCount[player]];
		int[] secondRow = tileGrid[columnCount[player] + 1];
		tileGrid[columnCount[player] + 2][player] = tile;
		secondRow[player] = tile;
		firstRow[player] = tile;
		columnCount[player] += 3;
		sortHand(player, columnCount[player], 13);
		hasDrawn = 1;
		discardGrid[0][curPlayer]--;
		curPlayer = player;
	}

	/**
	 * Takes the top discard as an exposed kong. The three matching tiles move to rows
	 * columnCount..columnCount + 2, which become tile, marker, tile, so the meld uses three rows
	 * and rows 0..12 stay filled. hasDrawn 0 then makes the claimant draw a replacement.
	 */
	private void claimKong(int player) {
		int tile = discardGrid[discardGrid[0][curPlayer]][curPlayer];
		for (int i = columnCount[player]; i <= 12; i++) {
			if (tileGrid[i][player] == tile) {
				tileGrid[i][player] = tileGrid[columnCount[player]][player];
				break;
			}
		}
		for (int i = columnCount[player] + 1; i <= 12; i++) {
			if (tileGrid[i][player] == tile) {
				tileGrid[i][player] = tileGrid[columnCount[player] + 1][player];
				break;
			}
		}
		for (int i = columnCount[player] + 2; i <= 12; i++) {
			if (tileGrid[i][player] == tile) {
				tileGrid[i][player] = tileGrid[columnCount[player] + 2][player];
				break;
			}
		}
		int[] firstRow = tileGrid[columnCount[player]];
		tileGrid[columnCount[player] + 2][player] = tile;
		firstRow[player] = tile;
		// -10 marks the fourth tile of an exposed kong
		tileGrid[columnCount[player] + 1][player] = -10;
		columnCount[player] += 3;
		sortHand(player, columnCount[player], 12);
		hasDrawn = 0;
		discardGrid[0][curPlayer]--;
		curPlayer = player;
	}

	/**
	 * With a single possible run the meld is built at once. With several, chiOptions is filled,
	 * done stays 0, and the choice made in handleKey finishes the meld. Example: a discard of 13
	 * with 11, 12 and 14 in hand gives options 11, 12, 14; chiChoice 1 picks 11-12 and chiChoice 2
	 * picks 12-14.
	 */
	private void claimChi(int player) {
		int done = 1;
		int tile;
		if ((tile = discardGrid[discardGrid[0][curPlayer]][curPlayer]) < 30) {
			int hasMinus2 = 0;
			int hasMinus1 = 0;
			int hasPlus1 = 0;
			int hasPlus2 = 0;
			for (int i = columnCount[player]; i < 13; i++) {
				int other = tileGrid[i][player];
				// Rank guards keep neighbours in the discard's suit: tile - 2 needs rank 2 or
				// more, tile - 1 rank 1 or more, tile + 1 rank 7 or less and tile + 2 rank 6 or
				// less. Example: a discard of 18, rank 8, can only use 16 and 17.
				if (tile % 10 > 1 && tile - other == 2) {
					hasMinus2 = 1;
				}
				if (tile % 10 > 0 && tile - other == 1) {
					hasMinus1 = 1;
				}
				if (tile % 10 < 8 && other - tile == 1) {
					hasPlus1 = 1;
				}
				if (tile % 10 < 7 && other - tile == 2) {
					hasPlus2 = 1;
				}
			}
			// Lower pair first, then the middle pattern, then the upper pair; a choice is opened
			// only when a second pattern also fits.
			if ((hasMinus2 & hasMinus1) != 0) {
				if (hasPlus1 == 0) {
					makeRoomForChi(player, tile - 2, tile - 1);
					tileGrid[columnCount[player]][player] = tile - 2;
					chiTileFirst = tile - 2;
					tileGrid[columnCount[player] + 1][player] = tile - 1;
					chiTileSecond = tile - 1;
					tileGrid[columnCount[player] + 2][player] = tile;
					chiTileThird = tile;
				} else {
					chiOptions[0] = 3;
					chiOptions[1] = tile - 2;
					chiOptions[2] = tile - 1;
					chiOptions[3] = tile + 1;
					if (hasPlus2 != 0) {
						chiOptions[0]++;
						chiOptions[4] = tile + 2;
					}
					done = 0;
				}
			} else if ((hasMinus1 & hasPlus1) != 0) {
				if (hasPlus2 == 0) {
					makeRoomForChi(player, tile - 1, tile + 1);
					tileGrid[columnCount[player]][player] = tile - 1;
					chiTileFirst = tile - 1;
					tileGrid[columnCount[player] + 1][player] = tile;
					chiTileSecond = tile;
					tileGrid[columnCount[player] + 2][player] = tile + 1;
					chiTileThird = tile + 1;
				} else {
					chiOptions[0] = 3;
					chiOptions[1] = tile - 1;
					chiOptions[2] = tile + 1;
					chiOptions[3] = tile + 2;
					done = 0;
				}
			} else if ((hasPlus1 & hasPlus2) != 0) {
				makeRoomForChi(player, tile + 1, tile + 2);
				tileGrid[columnCount[player]][player] = tile;
				chiTileFirst = tile;
				tileGrid[columnCount[player] + 1][player] = tile + 1;
				chiTileSecond = tile + 1;
				tileGrid[columnCount[player] + 2][player] = tile + 2;
				chiTileThird = tile + 2;
			}
		}
		// The meld is committed only while done stays 1; otherwise handleKey finishes it after the
		// player picks a pair.
		if (done != 0) {
			columnCount[player] += 3;
			sortHand(player, columnCount[player], 13);
			hasDrawn = 1;
			discardGrid[0][curPlayer]--;
			curPlayer = player;
			phase = 4;
		}
	}

	/**
	 * Shifts the concealed rows one row higher to open row columnCount, then brings one copy each
	 * of first and second into rows columnCount + 1 and columnCount + 2, which the caller
	 * overwrites with the run. Setting i to 100 ends each search after the first copy.
	 */
	private void makeRoomForChi(int player, int first, int second) {
		for (int i = 13; i > columnCount[player]; i--) {
			tileGrid[i][player] = tileGrid[i - 1][player];
		}
		for (int i = columnCount[player] + 1; i < 14; i++) {
			if (tileGrid[i][player] == first) {
				tileGrid[i][player] = tileGrid[columnCount[player] + 1][player];
				i = 100;
			}
		}
		for (int i = columnCount[player] + 2; i < 14; i++) {
			if (tileGrid[i][player] == second) {
				tileGrid[i][player] = tileGrid[columnCount[player] + 2][player];
				i = 100;
			}
		}
	}

	/**
	 * Declares a kong from the player's own tiles. A concealed four of a kind is tried first; four
	 * copies fill four distinct rows, so the first lies at row 10 or earlier and the scan can stop
	 * there. Its rows become -1, tile, -11 and the fourth copy's row takes row 13's tile.
	 * Otherwise a declared peng with one matching concealed tile becomes a kong by turning its
	 * middle row into -10. hasDrawn 0 then asks for a replacement draw.
	 */
	private void declareKong(int player) {
		int kongTile = -1;
		int found = 0;
		for (int i = columnCount[player]; i <= 10; i++) {
			if (countTile(player, tileGrid[i][player], columnCount[player], 13) == 4) {
				kongTile = tileGrid[i][player];
				claimTile = kongTile;
				found = 1;
				break;
			}
		}
		if (found != 0) {
			for (int i = columnCount[player]; i <= 12; i++) {
				if (tileGrid[i][player] == kongTile) {
					tileGrid[i][player] = tileGrid[columnCount[player]][player];
					break;
				}
			}
			for (int i = columnCount[player] + 1; i <= 12; i++) {
				if (tileGrid[i][player] == kongTile) {
					tileGrid[i][player] = tileGrid[columnCount[player] + 1][player];
					break;
				}
			}
			for (int i = columnCount[player] + 2; i <= 12; i++) {
				if (tileGrid[i][player] == kongTile) {
					tileGrid[i][player] = tileGrid[columnCount[player] + 2][player];
					break;
				}
			}
			for (int i = columnCount[player] + 3; i <= 12; i++) {
				if (tileGrid[i][player] == kongTile) {
					tileGrid[i][player] = tileGrid[13][player];
					break;
				}
			}
			// concealed kong: -1 and -11 mark the face-down tiles
			tileGrid[columnCount[player]][player] = -1;
			tileGrid[columnCount[player] + 1][player] = kongTile;
			tileGrid[columnCount[player] + 2][player] = -11;
			columnCount[player] += 3;
		} else {
			// Scans the meld groups for three equal rows plus one concealed copy of their tile.
			for (int i = 0; i <= columnCount[player]; i += 3) {
				if (tileGrid[i][player] == tileGrid[i + 1][player] && tileGrid[i][player] == tileGrid[i + 2][player]
						&& countTile(player, tileGrid[i][player], columnCount[player], 13) == 1) {
					kongTile = tileGrid[i][player];
					claimTile = kongTile;
					found = 1;
					tileGrid[i + 1][player] = -10;
					break;
				}
			}
			if (found != 0) {
				for (int i = columnCount[player]; i <= 12; i++) {
					if (tileGrid[i][player] == kongTile) {
						tileGrid[i][player] = tileGrid[13][player];
						break;
					}
				}
			}
		}
		sortHand(player, columnCount[player], 12);
		hasDrawn = 0;
	}

	/**
	 * Deal stage, one call per frame: after 15 calls phase moves to 4, both hands are sorted and,
	 * when player 0 deals, its kong and win offers are checked before state 11 starts.
	 */
	public final void paintDeal(Graphics graphics) {
		turnTimer++;
		drawDealingHands(graphics);
		if (turnTimer >= 15) {
			phase++;
			turnTimer = 0;
			sortHand(0, columnCount[0], 12);
			sortHand(1, columnCount[1], 12);
			if (curPlayer == 0) {
				canKong = canDeclareKong();
				canHu = canWinWithDrawn();
			}
			frameCount = 20;
			actionStartFrame = 0L;
			gameScreen.setState((byte) 11);
		}
	}

	/**
	 * Draws the table; phase 20 from declareWin becomes 30 here, so paintFrame's result flow
	 * starts in the same frame. Offers are drawn only before phase 20, and meld offers are hidden
	 * while the hand is ready.
	 */
	private void drawTable(Graphics graphics) {
		if (phase == 20) {
			drawnGame = false;
			drawTiles(graphics);
			phase = 30;
		} else {
			drawTiles(graphics);
		}
		if (canHu && phase < 20) {
			drawActionMenu(graphics);
		}
		if ((canPeng || canChi || canKong) && phase < 20 && !readyHand) {
			drawActionMenu(graphics);
		}
	}

	/**
	 * Draws the claim menu while actionMenuVisible is set: a cross with a button per open offer,
	 * the buttons lifted 3 pixels on one frame in eight, and the tile in question in the big
	 * frame: the opponent's top discard, claimTile for a kong of player 0's own, or lastDrawnTile
	 * for a self-drawn win. With a kong on a discard it also stores that discard in claimTile.
	 */
	private void drawActionMenu(Graphics graphics) {
		if (!actionMenuVisible) {
			return;
		}
		graphics.drawImage(gameScreen.cross, 45 - actionMenuOffsetX, 67 - actionMenuOffsetY, Graphics.TOP | Graphics.LEFT);
		if (++menuBlinkTimer > 7) {
			menuBlinkTimer = 0;
			menuBounce = 3;
		} else {
			menuBounce = 0;
		}
		if (canKong) {
			graphics.drawImage(gameScreen.button_gang, 98 - actionMenuOffsetX - kongButtonOffsetX,
					182 - menuBounce - actionMenuOffsetY - kongButtonOffsetY, Graphics.TOP | Graphics.LEFT);
		}
		if (canHu) {
			graphics.drawImage(gameScreen.button_hu, 99 - actionMenuOffsetX - huButtonOffsetX,
					67 - menuBounce - actionMenuOffsetY - huButtonOffsetY, Graphics.TOP | Graphics.LEFT);
		}
		if (canPeng) {
			graphics.drawImage(gameScreen.button_peng, 155 - actionMenuOffsetX - pengButtonOffsetX,
					120 - menuBounce - actionMenuOffsetY - pengButtonOffsetY, Graphics.TOP | Graphics.LEFT);
		}
		if (canChi) {
			graphics.drawImage(gameScreen.button_chi, 45 - actionMenuOffsetX - chiButtonOffsetX,
					120 - menuBounce - actionMenuOffsetY - chiButtonOffsetY, Graphics.TOP | Graphics.LEFT);
		}
		graphics.drawImage(gameScreen.big_frame, 103 - bigFrameOffsetX, 121 - bigFrameOffsetY, Graphics.TOP | Graphics.LEFT);
		for (int i = discardGrid[0][1]; i > 0; i--) {
			if ((canKong || canPeng || canHu || canChi) && curPlayer == 1 && i == discardGrid[0][1]) {
				drawBigTile(graphics, discardGrid[i][1], 95 - bigFrameOffsetX, 125 - bigFrameOffsetY, 2);
				if (canKong) {
					claimTile = discardGrid[i][1];
				}
			}
		}
		for (int i = discardGrid[0][0]; i >= 0; i--) {
			if (canKong && curPlayer == 0) {
				drawBigTile(graphics, claimTile, 95 - bigFrameOffsetX, 125 - bigFrameOffsetY, 2);
			}
		}
		for (int i = discardGrid[0][0]; i >= 0; i--) {
			if (canHu && curPlayer == 0) {
				drawBigTile(graphics, lastDrawnTile, 95 - bigFrameOffsetX, 125 - bigFrameOffsetY, 2);
			}
		}
	}

	/**
	 * Draws the whole table unless DialogueLoader.state is 13: the opponent's hand, both players'
	 * melds, both discard piles, player 0's hand and the discard popup. It also runs applyHandSwap
	 * and the auto-discard countdown, so hand changes happen during drawing.
	 */
	public final void drawTiles(Graphics graphics) {
		if (DialogueLoader.state == 13) {
			// nothing of the table is drawn on this stage
		} else {
			drawReadyBanner(graphics);
			applyHandSwap();
			// The opponent's hand shows tile backs, and faces once the opponent has won; row 13
			// shows only while it holds a drawn tile and sits apart at x 2.
			for (int i = columnCount[1]; i < 14; i++) {
				int x = i == 13 ? 2 : 160 - i * 12;
				if (i < 13 || i == 13 && curPlayer == 1 && hasDrawn == 1) {
					if (winner != 1) {
						drawRegion(graphics, x + 30 - opponentHandOffsetX, 108 - opponentHandOffsetY, tileWidth,
								tileHeight, tileWidth * 7, tileHeight * 3, gameScreen.userPai);
					} else {
						drawMeldTile(graphics, tileGrid[i][1], x, 108, 2);
					}
				}
				// skyEye shows the opponent's faces until revealTimer, counted by paintFrame,
				// passes 80.
				if (skyEye) {
					drawHandTile(graphics, tileGrid[i][1], x + 20 - opponentHandOffsetX, 40, false);
					if (revealTimer > 80) {
						skyEye = false;
						revealTimer = 0;
					}
				}
			}
			// Marker rows: -1 is not drawn, -10 draws the previous row's tile twice, stacked, and
			// -11 draws two fixed sprite regions with the previous row's tile above them.
			for (int i = 0; i < columnCount[0]; i++) {
				if (tileGrid[i][0] != -1) {
					if (tileGrid[i][0] == -10) {
						drawMeldTile(graphics, tileGrid[i - 1][0], i * 11 - 5 - 5, 243, 0);
						drawMeldTile(graphics, tileGrid[i - 1][0], i * 11 - 5 - 5, 238, 0);
					} else if (tileGrid[i][0] == -11) {
						drawRegion(graphics, i * 11 - 6 - 5 - 5 - 6, 173, tileWidth, tileHeight, tileWidth * 8,
								tileHeight * 3, gameScreen.userPai);
						drawRegion(graphics, i * 11 + 20 - 5 - 5 - 11, 173, tileWidth, tileHeight, tileWidth * 8,
								tileHeight * 3, gameScreen.userPai);
						drawMeldTile(graphics, tileGrid[i - 1][0], i * 11 - 14 - 5 - 5, 238, 0);
					} else {
						drawMeldTile(graphics, tileGrid[i][0], i * 11 - 5 - 5, 243, 0);
					}
				}
			}
			for (int i = 0; i < columnCount[1]; i++) {
				if (tileGrid[i][1] == -1) {
					drawRegion(graphics, 162 - i * tileWidth + 30 - 40, 61, tileWidth, tileHeight, tileWidth * 8,
							tileHeight * 3, gameScreen.userPai);
				} else if (tileGrid[i][1] == -10) {
					drawMeldTile(graphics, tileGrid[i - 1][1], 162 - i * tileWidth, 118, 2);
					drawMeldTile(graphics, tileGrid[i - 1][1], 162 - i * tileWidth, 116, 2);
				} else if (tileGrid[i][1] == -11) {
					drawRegion(graphics, 162 - i * tileWidth + 30 - 40, 60, tileWidth, tileHeight, tileWidth * 8,
							tileHeight * 3, gameScreen.userPai);
					drawRegion(graphics, 162 - i * tileWidth + tileWidth + 30 - 40, 57, tileWidth, tileHeight,
							tileWidth * 8, tileHeight * 3, gameScreen.userPai);
				} else if (i + 1 < columnCount[1] && tileGrid[i + 1][1] == -11) {
					drawRegion(graphics, 162 - i * tileWidth + 30 - 40, 62, tileWidth, tileHeight, tileWidth * 8,
							tileHeight * 3, gameScreen.userPai);
				} else {
					drawMeldTile(graphics, tileGrid[i][1], 162 - i * tileWidth, 118, 2);
				}
			}
			// Discards run 14 to a line: numbers 1..14 at y 202, 15..28 at y 222 and 29 upward at
			// y 92. Example: the 16th discard is drawn at x = (16 - 14) * 11 - 11 = 11, y 222.
			for (int i = discardGrid[0][0]; i > 0; i--) {
				int x = i * 11 - 11;
				int y = 202;
				if (i > 28) {
					x = (i - 28) * 11;
					y = 92;
				} else if (i > 14) {
					x = (i - 14) * 11 - 11;
					y = 222;
				}
				drawMeldTile(graphics, discardGrid[i][0], x, y, 0);
			}
			for (int i = discardGrid[0][1]; i > 0; i--) {
				int x = 189 - i * 11 - 15;
				int y = 160;
				if (i > 28) {
					x = 189 - (i - 28) * 11;
					y = 66;
				} else if (i > 14) {
					x = 189 - (i - 14) * 11 - 15;
					y = 140;
				}
				drawMeldTile(graphics, discardGrid[i][1], x, y, 2);
				if ((canKong || canPeng || canHu || canChi) && curPlayer == 1 && i == discardGrid[0][1]) {
					graphics.setColor(4783872);
				}
			}
			int firstUnmarked = 1;
			int secondUnmarked = 1;
			// Tiles after the cursor get 8 extra pixels; row 13 is drawn only while it holds a
			// drawn tile and the round is not drawn.
			for (int i = columnCount[0]; i < 14; i++) {
				int x;
				if (i <= selectTile) {
					x = i * 11;
				} else {
					x = i * 11 + 8;
				}
				if (i < 13 || i == 13 && curPlayer == 0 && hasDrawn == 1 && !drawnGame) {
					if (swapMode) {
						drawSwapCursor(graphics, 5 + swapCursor * 11, 170);
					}
					drawHandTile(graphics, tileGrid[i][0], x - handOffsetX, 255 - handOffsetY, i == selectTile && curPlayer == 0);
					if (!swapMode) {
						drawSelectedTile(graphics, tileGrid[i][0], x, 255, i == selectTile && curPlayer == 0);
						// The auto-discard timer advances once per hand tile drawn, not once per
						// frame: with 14 tiles shown it passes 110 during the eighth frame.
						if (autoDiscardPending && autoPlay) {
							autoDiscardTimer++;
							if (autoDiscardTimer > 110) {
								autoDiscard();
								autoDiscardPending = false;
								readyHand = false;
								autoDiscardTimer = 0;
							}
						}
					}
					// Outlines the first hand tile equal to each tile of the chosen chi pair; the
					// two flags keep it to one outline per option.
					if (chiChoice > 0 && firstUnmarked != 0 && chiOptions[chiChoice] == tileGrid[i][0]) {
						graphics.setColor(4783872);
						graphics.drawRect(x - 1 + 20 - 14, 170, 11, 20);
						firstUnmarked = 0;
					}
					if (chiChoice > 0 && secondUnmarked != 0 && chiOptions[chiChoice + 1] == tileGrid[i][0]) {
						graphics.setColor(4783872);
						graphics.drawRect(x - 1 + 20 - 14, 170, 11, 20);
						secondUnmarked = 0;
					}
				}
			}
		}
		drawDiscardPopup(graphics);
	}

	/**
	 * Alternates between the two tail counters: from 4 and 4 the calls give left 3, then right 3,
	 * then left 2, and so on.
	 */
	private void consumeWallTail() {
		if (wallTailLeft == wallTailRight) {
			wallTailLeft--;
			return;
		}
		wallTailRight--;
	}

	/**
	 * Shows the popup tile while the timer is 3..18, 16 frames, then hides it.
	 */
	private void drawDiscardPopup(Graphics graphics) {
		if (discardPopupVisible) {
			discardPopupTimer++;
		} else {
			discardPopupTimer = 0;
		}
		if (discardPopupTimer > 2 && discardPopupTimer <= 18) {
			graphics.drawImage(gameScreen.big_frame, 75, 91, Graphics.TOP | Graphics.LEFT);
			drawPopupTile(graphics, discardPopupTile, 65, 94, true);
			return;
		}
		if (discardPopupTimer > 18) {
			discardPopupVisible = false;
			discardPopupTimer = 0;
		}
	}

	/**
	 * Swaps the players' hands and meld counts once when swapHands is set, and cancels any ready
	 * declaration since the hand has changed.
	 */
	private void applyHandSwap() {
		if (swapHands) {
			int count = columnCount[1];
			columnCount[1] = columnCount[0];
			columnCount[0] = count;
			for (int i = 0; i < 14; i++) {
				int tile = tileGrid[i][0];
				tileGrid[i][0] = tileGrid[i][1];
				tileGrid[i][1] = tile;
			}
			swapHands = false;
			declaringReady = false;
			readyHand = false;
		}
	}

	private void drawReadyBanner(Graphics graphics) {
		if (declaringReady) {
			graphics.drawImage(gameScreen.ding, 0, 220 - gameScreen.ding.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Deal animation: every 3 frames four more tiles appear in each hand; turnTimer 0..2 shows 4,
	 * 3..5 shows 8, 6..8 shows 12, later values are capped at 14, and only rows 0..12 are drawn.
	 */
	private void drawDealingHands(Graphics graphics) {
		int dealt = (turnTimer / 3 + 1) * 4;
		int count = dealt > 14 ? 14 : dealt;
		for (int i = 0; i < count; i++) {
			if (i < 13) {
				drawHandTile(graphics, tileGrid[i][0], i * 14 - dealOffsetX - handOffsetX, 260 - handOffsetY, false);
			}
			int x = i == 13 ? 80 : 190 - i * 12;
			if (i < 13) {
				drawRegion(graphics, x - opponentHandOffsetX, 108 - opponentHandOffsetY, tileWidth, tileHeight,
						tileWidth * 7, tileHeight * 3, gameScreen.userPai);
			}
		}
	}

	/**
	 * Records the win and builds winningHand. For a win on a discard (hasDrawn 0) the discard is
	 * written to row 13 and selfDrawn cleared; buildWinningHand runs before that write, but row 13
	 * already holds the tile, because canWinWith put it there and its restore kept it. The winner
	 * then holds the turn with 14 tiles.
	 */
	private void declareWin(int player) {
		winner = player;
		buildWinningHand(player);
		phase = 20;
		selfDrawn = true;
		if (hasDrawn == 0) {
			selfDrawn = false;
			tileGrid[13][player] = discardGrid[discardGrid[0][curPlayer]][curPlayer];
		}
		curPlayer = player;
		hasDrawn = 1;
	}

	/**
	 * Works out the round's money once: it returns at once while winAmount is nonzero, and
	 * startRound resets it to 0. totalFan is ten times countFan's result and winAmount is totalFan
	 * * pointMultiplier capped at the loser's money; 3 fan give 30 * 10 = 300, and an opponent
	 * with 250 left pays 250. Player 0's money is kept within 0..9999999, and shownTotal keeps its
	 * old value so the counter can run from it.
	 */
	private void computeWinnings() {
		if (winAmount == 0) {
			totalFan = countFan() * 10;
			if (!playerLost) {
				if (totalFan * pointMultiplier > gameScreen.opponentMoney) {
					winAmount = gameScreen.opponentMoney;
				} else {
					winAmount = totalFan * pointMultiplier;
				}
			} else if (totalFan * pointMultiplier > gameScreen.roleMoney) {
				winAmount = gameScreen.roleMoney;
			} else {
				winAmount = totalFan * pointMultiplier;
			}
			if (winner == 0) {
				shownTotal = gameScreen.roleMoney;
				gameScreen.roleMoney += winAmount;
				if (gameScreen.roleMoney > 9999999) {
					gameScreen.roleMoney = 9999999;
				}
				if (winAmount > maxWinAmount) {
					maxWinAmount = winAmount;
				}
			} else {
				shownTotal = gameScreen.roleMoney;
				winAmount = -winAmount;
				gameScreen.roleMoney += winAmount;
				if (gameScreen.roleMoney < 0) {
					gameScreen.roleMoney = 0;
				}
				if (winAmount > maxWinAmount) {
					maxWinAmount = winAmount;
				}
				winAmount = -winAmount;
			}
			// The list shows three lines at a time, so eight lines give fanScrollMax 5 and the
			// last line is reached at scroll 5.
			if (fanList.size() <= 3) {
				fanScrollMax = 0;
				return;
			}
			fanScrollMax = (byte) (fanList.size() - 3);
		}
	}

	/**
	 * Scores the winning hand and writes one fanList line per pattern. sevenPairs, knittedHand and
	 * thirteenOrphans exclude every other pattern; any other hand adds each handChecker test that
	 * passes, so overlapping patterns all count. The self-drawn line depends on fanEnabled[80],
	 * the ready line applies only when playerLost is false and clears readyHand, a hand with no
	 * fan gets one, and the summary line always comes last.
	 */
	private int countFan() {
		int fan = 0;
		pointMultiplier = 10;
		if (sevenPairs) {
			if (handChecker.isLinkedSevenPairs()) {
				fanList.addElement("\u8fde\u4e03\u5bf9 6\u756a");
				fan += 6;
			} else {
				fanList.addElement("\u4e03\u5c0f\u5bf9 3\u756a");
				fan += 3;
			}
		} else if (knittedHand) {
			if (handChecker.isSevenStarsNotConnected()) {
				fanList.addElement("\u4e03\u661f\u4e0d\u9760\t6\u756a");
				fan += 6;
			} else {
				fanList.addElement("\u5168\u4e0d\u9760 6\u756a");
				fan += 6;
			}
		} else if (thirteenOrphans) {
			fanList.addElement("13\u4e48 13\u756a");
			fan += 13;
		} else {
			if (handChecker.isBigFourWinds()) {
				fanList.addElement("\u5927\u56db\u559c 13\u756a");
				fan += 13;
			}
			if (handChecker.isBigThreeDragons()) {
				fanList.addElement("\u5927\u4e09\u5143 13\u756a");
				fan += 13;
			}
			if (handChecker.isAllGreen()) {
				fanList.addElement("\u7eff\u4e00\u8272 10\u756a");
				fan += 10;
			}
			if (handChecker.isNineGates()) {
				fanList.addElement("\u4e5d\u83b2\u5b9d\u706f 10\u756a");
				fan += 10;
			}
			if (handChecker.isFourKongs(winner)) {
				fanList.addElement("\u56db\u6760 13\u756a");
				fan += 13;
			}
			if (handChecker.isAllTerminals()) {
				fanList.addElement("\u6e05\u5e7a\u4e5d 12\u756a");
				fan += 12;
			}
			if (handChecker.isLittleFourWinds()) {
				fanList.addElement("\u5c0f\u56db\u559c 12\u756a");
				fan += 12;
			}
			if (handChecker.isLittleThreeDragons()) {
				fanList.addElement("\u5c0f\u4e09\u5143 12\u756a");
				fan += 12;
			}
			if (handChecker.isAllHonors()) {
				fanList.addElement("\u5b57\u4e00\u8272 12\u756a");
				fan += 12;
			}
			if (handChecker.isFourConcealedPongs()) {
				fanList.addElement("\u56db\u6697\u523b 6\u756a");
				fan += 6;
			}
			if (handChecker.isPureTerminalChows()) {
				fanList.addElement("\u4e00\u8272\u53cc\u9f99\u4f1a 6\u756a");
				fan += 6;
			}
			if (handChecker.isQuadrupleChow()) {
				fanList.addElement("\u4e00\u8272\u56db\u540c\u987a 6\u756a");
				fan += 6;
			}
			if (handChecker.isFourPureShiftedPongs()) {
				fanList.addElement("\u4e00\u8272\u56db\u8282\u9ad8 6\u756a");
				fan += 6;
			}
			if (handChecker.isFourPureShiftedChows()) {
				fanList.addElement("\u4e00\u8272\u56db\u6b65\u9ad8 3\u756a");
				fan += 3;
			}
			if (handChecker.isThreeKongs(winner)) {
				fanList.addElement("\u4e09\u6760 3\u756a");
				fan += 3;
			}
			if (handChecker.isAllTerminalsAndHonors()) {
				fanList.addElement("7\u6df7\u5e7a\u4e5d 3\u756a");
				fan += 3;
			}
			if (handChecker.isAllEvenPongs()) {
				fanList.addElement("\u5168\u53cc\u523b 2\u756a");
				fan += 2;
			}
			if (handChecker.isFullFlush()) {
				fanList.addElement("\u6e05\u4e00\u8272 5\u756a");
				fan += 5;
			}
			if (handChecker.isPureTripleChow()) {
				fanList.addElement("\u4e00\u8272\u4e09\u540c\u987a 2\u756a");
				fan += 2;
			}
			if (handChecker.isPureShiftedPongs()) {
				fanList.addElement("\u4e00\u8272\u4e09\u8282\u9ad8 2\u756a");
				fan += 2;
			}
			if (handChecker.isUpperTiles()) {
				fanList.addElement("\u5168\u5927 2\u756a");
				fan += 2;
			}
			if (handChecker.isMiddleTiles()) {
				fanList.addElement("\u5168\u4e2d 2\u756a");
				fan += 2;
			}
			if (handChecker.isLowerTiles()) {
				fanList.addElement("\u5168\u5c0f 2\u756a");
				fan += 2;
			}
			if (handChecker.isPureStraight()) {
				fanList.addElement("\u6e05\u9f99 3\u756a");
				fan += 3;
			}
			if (handChecker.isThreeSuitedTerminalChows()) {
				fanList.addElement("\u4e09\u8272\u53cc\u9f99\u4f1a 3\u756a");
				fan += 3;
			}
			if (handChecker.isPureShiftedChows()) {
				fanList.addElement("\u4e00\u8272\u4e09\u6b65\u9ad8 3\u756a");
				fan += 3;
			}
			if (handChecker.isAllFives()) {
				fanList.addElement("\u5168\u5e265 3\u756a");
				fan += 3;
			}
			if (handChecker.isTripleTriplet()) {
				fanList.addElement("\u4e09\u540c\u523b 3\u756a");
				fan += 3;
			}
			if (handChecker.isThreeConcealedPongs()) {
				fanList.addElement("\u4e09\u6697\u523b 3\u756a");
				fan += 3;
			}
			if (handChecker.isUpperFour()) {
				fanList.addElement("\u5927\u4e8e\u4e94 3\u756a");
				fan += 3;
			}
			if (handChecker.isLowerFour()) {
				fanList.addElement("\u5c0f\u4e8e\u4e94 2\u756a");
				fan += 2;
			}
			if (handChecker.isBigThreeWinds()) {
				fanList.addElement("\u4e09\u98ce\u523b 2\u756a");
				fan += 2;
			}
			if (handChecker.isMixedStraight()) {
				fanList.addElement("\u82b1\u9f99 1\u756a");
				fan++;
			}
			if (handChecker.isReversibleTiles()) {
				fanList.addElement("\u63a8\u4e0d\u5012 1\u756a");
				fan++;
			}
			if (handChecker.isMixedTripleChow()) {
				fanList.addElement("\u4e09\u8272\u4e09\u540c\u987a 2\u756a");
				fan += 2;
			}
			if (handChecker.isMixedShiftedPongs()) {
				fanList.addElement("\u4e09\u8272\u4e09\u8282\u9ad8 2\u756a");
				fan += 2;
			}
			if (handChecker.isChickenHand()) {
				fanList.addElement("\u65e0\u756a\u548c 1\u756a");
				fan++;
			}
			if (handChecker.isLastTileDraw()) {
				fanList.addElement("\u6d77\u5e95\u635e\u6708 3\u756a");
				fan += 3;
			}
			if (handChecker.isRobbingKong()) {
				fanList.addElement("\u62a2\u6760\u548c 2\u756a");
				fan += 2;
			}
			if (handChecker.isAllPongs()) {
				fanList.addElement("\u78b0\u78b0\u548c 2\u756a");
				fan += 2;
			}
			if (handChecker.isHalfFlush()) {
				fanList.addElement("\u6df7\u4e00\u8272 3\u756a");
				fan += 3;
			}
			if (handChecker.isMixedShiftedChows()) {
				fanList.addElement("\u4e09\u8272\u4e09\u6b65\u9ad8 3\u756a");
				fan += 3;
			}
			if (handChecker.isAllTypes()) {
				fanList.addElement("\u4e94\u95e8\u9f50 2\u756a");
				fan += 2;
			}
			if (handChecker.isMeldedHand()) {
				fanList.addElement("\u5168\u6c42\u4eba 3\u756a");
				fan += 3;
			}
			if (handChecker.isTwoConcealedKongs()) {
				fanList.addElement("\u53cc\u6697\u6760 6\u756a");
				fan += 6;
			}
			if (handChecker.isTwoDragonPongs()) {
				fanList.addElement("\u53cc\u7bad\u523b 2\u756a");
				fan += 2;
			}
			if (handChecker.isOutsideHand()) {
				fanList.addElement("\u5e26\u5e7a 1\u756a");
				fan++;
			}
			if (handChecker.isFullyConcealed()) {
				fanList.addElement("\u4e0d\u6c42\u4eba 1\u756a");
				fan++;
			}
			if (handChecker.isTwoMeldedKongs()) {
				fanList.addElement("\u53cc\u660e\u6760 2\u756a");
				fan += 2;
			}
			if (handChecker.isLastTile()) {
				fanList.addElement("\u548c\u7edd\u5f20 2\u756a");
				fan += 2;
			}
			if (handChecker.isDragonPong()) {
				fanList.addElement("\u7bad\u523b 1\u756a");
				fan++;
			}
			if (handChecker.isConcealedHand()) {
				fanList.addElement("\u95e8\u524d\u6e05 2\u756a");
				fan += 2;
			}
			if (handChecker.isAllChows()) {
				fanList.addElement("\u5e73\u80e1 1\u756a");
				fan++;
			}
			if (handChecker.isTileHog()) {
				fanList.addElement("\u56db\u5f52\u4e00 2\u756a");
				fan += 2;
			}
			if (handChecker.isDoublePong()) {
				fanList.addElement("\u53cc\u540c\u523b 2\u756a");
				fan += 2;
			}
			if (handChecker.isTwoConcealedPongs()) {
				fanList.addElement("\u53cc\u6697\u523b 2\u756a");
				fan += 2;
			}
			if (handChecker.isConcealedKong()) {
				fanList.addElement("\u6697\u6760 1\u756a");
				fan++;
			}
			if (handChecker.isAllSimples()) {
				fanList.addElement("\u65ad\u5e7a 2\u756a");
				fan += 2;
			}
			// Count-based patterns add their count; the count method is called again for the label
			// and for the total.
			if (handChecker.pureDoubleChowCount() > 0) {
				fanList.addElement(new StringBuffer().append("\u4e00\u822c\u9ad8").append(handChecker.pureDoubleChowCount())
						.append("\u756a").toString());
				fan += handChecker.pureDoubleChowCount();
			}
			if (handChecker.mixedDoubleChowCount() != 0) {
				fanList.addElement(new StringBuffer().append("\u559c\u76f8\u9022").append(handChecker.mixedDoubleChowCount())
						.append("\u756a").toString());
				fan += handChecker.mixedDoubleChowCount();
			}
			if (handChecker.isShortStraight()) {
				fanList.addElement("\u8fde\u516d 1\u756a");
				fan++;
			}
			if (handChecker.twoTerminalChowsCount() > 0) {
				fanList.addElement(new StringBuffer().append("\u8001\u5c11\u526f").append(handChecker.twoTerminalChowsCount())
						.append("\u756a").toString());
				fan += handChecker.twoTerminalChowsCount();
			}
			if (handChecker.terminalPongCount() > 0) {
				fanList.addElement(new StringBuffer().append("\u5e7a\u4e5d\u523b").append(handChecker.terminalPongCount())
						.append("\u756a").toString());
				fan += handChecker.terminalPongCount();
			}
			if (handChecker.meldedKongCount() != 0) {
				fanList.addElement("\u660e\u6760 1\u756a");
				fan++;
			}
			if (handChecker.isOneVoidedSuit()) {
				fanList.addElement("\u7f3a\u4e00\u95e8 1\u756a");
				fan++;
			}
			if (handChecker.isNoHonors()) {
				fanList.addElement("\u65e0\u5b57 1\u756a");
				fan++;
			}
			if (handChecker.isClosedWait()) {
				fanList.addElement("\u574e\u5f20 1\u756a");
				fan++;
			}
			if (handChecker.isSingleWait()) {
				fanList.addElement("\u5355\u9493\u5c06 1\u756a");
				fan++;
			}
		}
		if (selfDrawn && fanEnabled[80]) {
			fanList.addElement("\u81ea\u6478 1\u756a");
			fan++;
			pointMultiplier = 10;
		}
		if (!playerLost && readyHand) {
			fanList.addElement("\u542c\u724c 1\u756a");
			fan++;
			pointMultiplier = 10;
			readyHand = false;
		}
		if (fan == 0) {
			fanList.addElement("\u9e21\u80e1 1\u756a");
			fan++;
		}
		String summary = new StringBuffer().append("\u70b9\u548c\uff1a").append(fan).append("\u756a").append("\u00d7100 = ")
				.append(fan * 100).toString();
		if (pointMultiplier == 20) {
			summary = new StringBuffer().append("\u81ea\u6478:").append(fan).append("\u756a").append("\u00d7100=")
					.append(fan * 100).toString();
		}
		fanList.addElement(summary);
		return fan;
	}

	/**
	 * Draws the settlement screen each frame: labels chosen by winner, the status bar and two
	 * counters. settledAmount is refreshed from winAmount, the win counter steps on every call and
	 * the total counter starts once the win counter has finished; settlementDone brings the
	 * finished status and soft keys. With a font taller than 16 pixels the numbers move down by
	 * half the difference.
	 */
	private void drawSettlement(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 220);
		int height = MahjongCanvas.smallFont.getHeight();
		int labelWidth = MahjongCanvas.smallFont.stringWidth("\u8d62\u5f97\u91d1\u94b1\uff1a") + 2;
		settledAmount = winAmount;
		int winY = 92 + height + settleTopMargin + settleLineGap;
		int totalY = winY + height + 2;
		if (winner == 0) {
			MahjongCanvas.drawString("\u672c\u5c40\u83b7\u80dc\uff1a", 5, 5, 16777215, 9787418, 0);
			MahjongCanvas.drawString("\u8d62\u5f97\u91d1\u94b1\uff1a", 5, winY, 16777215, 9787418, 0);
			MahjongCanvas.drawString("\u603b\u91d1\u94b1\uff1a", 5, totalY, 16777215, 9787418, 0);
		} else {
			MahjongCanvas.drawString("\u672c\u5c40\u5931\u5229\uff1a", 5, 5, 16777215, 9787418, 0);
			MahjongCanvas.drawString("\u8f93\u53bb\u91d1\u94b1\uff1a", 5, winY, 16777215, 9787418, 0);
			MahjongCanvas.drawString("\u603b\u91d1\u94b1\uff1a", 5, totalY, 16777215, 9787418, 0);
		}
		settlingWin = true;
		if (settlingWin) {
			graphics.setColor(5299066);
			graphics.fillRect(0, 5 + height + 2, 176, height + 2);
			MahjongCanvas.drawString("\u7ed3\u7b97\u4e2d\u8bf7\u7a0d\u7b49", DialogueLoader.centerX, 5 + height + 2, 16777215,
					9787418, Graphics.HCENTER | Graphics.TOP);
			stepWinCounter();
		}
		if (settlingTotal) {
			stepTotalCounter();
			if (settlementDone) {
				graphics.setColor(5299066);
				graphics.fillRect(0, 5 + height + 2, 176, height + 2);
				MahjongCanvas.drawString("\u7ed3\u7b97\u5b8c\u6bd5", DialogueLoader.centerX, 5 + height + 2, 16777215, 9787418,
						Graphics.HCENTER | Graphics.TOP);
				gameScreen.drawSoftKeys(-1, 5);
			}
		}
		int offset;
		if (height > 16) {
			offset = height - 16 >> 1;
		} else {
			offset = 0;
		}
		gameScreen.drawNumber(gameScreen.num, shownWin, labelWidth, winY + offset);
		gameScreen.drawNumber(gameScreen.num, shownTotal, labelWidth, totalY + offset);
	}

	/**
	 * Draws three lines of the fan list from fanScroll, between the heading bar and the money
	 * counters of drawSettlement.
	 */
	public final void drawResultDetails(Graphics graphics) {
		int height = MahjongCanvas.smallFont.getHeight();
		int top = 5 + 2 * (height + 2) + settleTopMargin;
		graphics.setClip(0, 0, 176, 220);
		for (int i = 0; i < 3 && fanScroll + i < fanList.size(); i++) {
			MahjongCanvas.drawString((String) fanList.elementAt(fanScroll + i), DialogueLoader.centerX,
					top + i * (height + 6), 16777215, 9787418, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Moves the shown total 50 a frame toward player 0's money, or 10 a frame on a loss leaving
	 * 150 or less. The call after it reaches or passes the target sets it exactly and marks the
	 * settlement done.
	 */
	private void stepTotalCounter() {
		if (winner == 0) {
			if (shownTotal < gameScreen.roleMoney) {
				shownTotal += 50;
				return;
			}
			shownTotal = gameScreen.roleMoney;
			settlingTotal = false;
			settlementDone = true;
			return;
		}
		if (shownTotal > gameScreen.roleMoney) {
			if (gameScreen.roleMoney > 150) {
				shownTotal -= 50;
				return;
			}
			shownTotal -= 10;
			return;
		}
		shownTotal = gameScreen.roleMoney;
		settlingTotal = false;
		settlementDone = true;
	}

	/**
	 * shownTotal is left alone because computeWinnings sets it for the next round.
	 */
	public final void resetSettlement() {
		settlementDone = false;
		settlingWin = false;
		settlingTotal = false;
		shownWin = 0;
	}

	/**
	 * Counts shownWin up by 50 a call; for 320 it takes seven calls to pass and an eighth to set
	 * exactly 320 and hand over to the total counter.
	 */
	private void stepWinCounter() {
		if (shownWin < settledAmount) {
			shownWin += 50;
			return;
		}
		shownWin = settledAmount;
		settlingWin = false;
		settlingTotal = true;
	}

	/**
	 * paintSettlement passes keepPhase true, so the phase stays as the result flow set it.
	 */
	private void showSettlement(Graphics graphics, boolean keepPhase) {
		computeWinnings();
		if (!keepPhase) {
			phase = 30;
		}
		drawSettlement(graphics);
	}

	/**
	 * Draws value as digits + 1 cells 11 pixels apart, from 10^digits down to units, each cell cut
	 * from the num strip at digit * digitSize; places above the value use offset 0. Example with
	 * digits 6 and value 1034: offsets 0, 0, 0, 9, 0, 27, 36.
	 */
	private void drawNumber(Graphics graphics, int value, int digits, int x, int y) {
		int rest = value;
		for (int place = digits; place >= 0; place--) {
			if (rest < powerOfTen(place)) {
				drawRegion(graphics, x + 11 * (digits - place), y, digitSize, digitSize, 0, 0, gameScreen.num);
			} else {
				drawRegion(graphics, x + 11 * (digits - place), y, digitSize, digitSize,
						rest / powerOfTen(place) * digitSize, 0, gameScreen.num);
				rest -= rest / powerOfTen(place) * powerOfTen(place);
			}
		}
	}

	/**
	 * Integer power by repeated multiplication; an int holds the result up to exponent 9.
	 */
	private static int powerOfTen(int exponent) {
		int result = 1;
		for (int i = 0; i < exponent; i++) {
			result *= 10;
		}
		return result;
	}

	/**
	 * The discard is always the top of curPlayer's pile, discardGrid[discardGrid[0][curPlayer]][curPlayer].
	 * Player 0 is tested first, and a player is never tested on their own discard. Only the
	 * player's branch sets phase 10 and canHu; an opponent win is returned for the caller to
	 * declare.
	 */
	private int checkWinOnDiscard() {
		// canHu is cleared first, so an offer left from an earlier discard does not survive.
		canHu = false;
		int tile = discardGrid[discardGrid[0][curPlayer]][curPlayer];
		if (curPlayer != 0 && canWinWith(0, tile)) {
			phase = 10;
			canHu = true;
			return 0;
		}
		if (curPlayer != 1 && canWinWith(1, tile)) {
			return 1;
		}
		return -1;
	}

	/**
	 * Tests whether player wins with tile added as row 13. The column is saved after that write,
	 * so the restore keeps the tile in row 13 while undoing what the tests changed. claimWaitType
	 * is set only for a normal win, never for seven pairs, thirteen orphans or a special hand.
	 */
	private boolean canWinWith(int player, int tile) {
		tileGrid[13][player] = tile;
		this.lastClaimTile = tile;
		int[] saved = new int[14];
		for (int i = 0; i <= 13; i++) {
			saved[i] = tileGrid[i][player];
		}
		int special = 0;
		boolean wins;
		// isSevenPairs and isThirteenOrphans sort the hand and set their flags to the result for
		// this hand. The restore below undoes the sort.
		if (isSevenPairs(player)) {
			wins = true;
			special = 1;
		} else if (isThirteenOrphans(player)) {
			wins = true;
			special = 1;
		} else if (handChecker.isSpecialHand(player)) {
			wins = true;
			special = 1;
		} else {
			wins = arrangeMelds(player, columnCount[player], false);
		}
		int matches = 0;
		if (wins && special == 0) {
			for (int i = columnCount[player]; i < winningHand.length; i++) {
				if (this.lastClaimTile == winningHand[i]) {
					matches++;
				}
			}
			if (matches == 1) {
				claimWaitType = 2;
			} else if (matches == 2) {
				claimWaitType = 1;
			} else if (matches == 3) {
				if (winningHand[12] != this.lastClaimTile && winningHand[13] != this.lastClaimTile) {
					claimWaitType = 3;
				} else {
					claimWaitType = 4;
				}
			} else if (matches == 4) {
				claimWaitType = 4;
			}
		}
		for (int i = 0; i <= 13; i++) {
			tileGrid[i][player] = saved[i];
		}
		return wins;
	}

	/**
	 * Offers a chi on the top discard to the other player only, and never for honours (30 and up).
	 * Player 0 gets canChi and phase 10; the opponent gets pendingClaim 4 and aiAction 1. Nothing
	 * is offered while readyHand is set.
	 */
	private boolean checkChiOnDiscard() {
		int tile;
		if ((tile = discardGrid[discardGrid[0][curPlayer]][curPlayer]) >= 30) {
			return false;
		}
		int next = curPlayer >= 1 ? 0 : curPlayer + 1;
		int hasMinus2 = 0;
		int hasMinus1 = 0;
		int hasPlus1 = 0;
		int hasPlus2 = 0;
		int hasSame = 0;
		for (int i = columnCount[next]; i < 13; i++) {
			int other = tileGrid[i][next];
			if (tile % 10 > 1 && tile - other == 2) {
				hasMinus2 = 1;
			}
			if (tile % 10 > 0 && tile - other == 1) {
				hasMinus1 = 1;
			}
			if (tile % 10 < 8 && other - tile == 1) {
				hasPlus1 = 1;
			}
			if (tile % 10 < 7 && other - tile == 2) {
				hasPlus2 = 1;
			}
			if (tile == other) {
				hasSame = 1;
			}
		}
		if (((hasMinus2 & hasMinus1) != 0 || (hasMinus1 & hasPlus1) != 0 || (hasPlus1 & hasPlus2) != 0) && !readyHand) {
			if (curPlayer == 1) {
				phase = 10;
				canChi = true;
				return true;
			}
			// The opponent takes a chi only when it holds no copy of the discard. claimant becomes
			// curPlayer + 1, which is 1, since curPlayer 1 has already returned.
			if (hasSame == 0) {
				pendingClaim = 4;
				claimant = curPlayer + 1;
				aiAction = 1;
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts copies of the top discard in each other player's rows from columnCount to 12; three
	 * copies allow a kong. Player 0 gets both kong and peng offers; the opponent takes the kong as
	 * pendingClaim 2 only when winClaimer is -1 and no win is offered to player 0, and uses up a
	 * wall tail tile at once.
	 */
	private boolean checkKongOnDiscard(int winClaimer) {
		int kongPlayer = -1;
		for (int player = 0; player <= 1; player++) {
			if (player != curPlayer && countTile(player, discardGrid[discardGrid[0][curPlayer]][curPlayer], columnCount[player], 12) == 3) {
				kongPlayer = player;
				claimTile = discardGrid[discardGrid[0][curPlayer]][curPlayer];
			}
		}
		if (kongPlayer == 0 && !readyHand) {
			phase = 10;
			canKong = true;
			canPeng = true;
			return true;
		}
		if (winClaimer == -1 && !canHu && kongPlayer != -1 && kongPlayer != 0) {
			pendingClaim = 2;
			claimant = kongPlayer;
			aiAction = 3;
			consumeWallTail();
			return true;
		}
		return false;
	}

	/**
	 * Same scan for exactly two copies; a player holding three gets no peng from here.
	 */
	private boolean checkPengOnDiscard(int winClaimer) {
		int pengPlayer = -1;
		int tile = discardGrid[discardGrid[0][curPlayer]][curPlayer];
		for (int player = 0; player <= 1; player++) {
			if (player != curPlayer && countTile(player, tile, columnCount[player], 12) == 2) {
				pengPlayer = player;
				pengTile = tile;
			}
		}
		if (pengPlayer == 0 && !readyHand) {
			phase = 10;
			canPeng = true;
			return true;
		}
		if (winClaimer == -1 && !canHu && pengPlayer != -1 && pengPlayer != 0) {
			pendingClaim = 1;
			claimant = pengPlayer;
			aiAction = 2;
			return true;
		}
		return false;
	}

	/**
	 * Finds a kong in curPlayer's 14 tiles and stores its tile in claimTile: first a concealed
	 * four of a kind (start rows up to 10 suffice, as in declareKong), then a declared peng whose
	 * fourth tile is held.
	 */
	private boolean canDeclareKong() {
		for (int i = columnCount[curPlayer]; i <= 10; i++) {
			if (countTile(curPlayer, tileGrid[i][curPlayer], columnCount[curPlayer], 13) == 4) {
				claimTile = i;
				claimTile = tileGrid[claimTile][curPlayer];
				return true;
			}
		}
		for (int i = 0; i < columnCount[curPlayer]; i += 3) {
			if (tileGrid[i][curPlayer] == tileGrid[i + 1][curPlayer] && tileGrid[i][curPlayer] == tileGrid[i + 2][curPlayer]
					&& countTile(curPlayer, tileGrid[i][curPlayer], columnCount[curPlayer], 13) == 1) {
				claimTile = tileGrid[i][curPlayer];
				return true;
			}
		}
		return false;
	}

	/**
	 * -1 marks every slot empty; the helpers below skip such slots.
	 */
	private void clearSuitTiles() {
		for (int suit = 0; suit < 4; suit++) {
			for (int i = 0; i < 14; i++) {
				suitTiles[suit][i] = -1;
			}
		}
	}

	/**
	 * Returns null unless some entry equals min exactly; otherwise the positions, from that first
	 * exact match onward, of entries that are not -1 and at least min.
	 */
	private int[] indicesAtLeast(int[] tiles, int min) {
		int[] result = null;
		int start;
		if ((start = indexOfTile(tiles, min)) != -1) {
			for (; start < tiles.length; start++) {
				if (tiles[start] != -1 && tiles[start] >= min) {
					if (result == null) {
						(result = new int[1])[0] = start;
					} else {
						int[] grown = new int[result.length + 1];
						System.arraycopy(result, 0, grown, 0, result.length);
						grown[result.length] = start;
						result = grown;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns the values at the given positions in a new array, so the recursive count in
	 * countMeldsAscending works on a copy.
	 */
	private static int[] pick(int[] tiles, int[] indices) {
		int[] picked = new int[indices.length];
		for (int i = 0; i < picked.length; i++) {
			picked[i] = tiles[indices[i]];
		}
		return picked;
	}

	private void prepareSuitTiles() {
		clearSuitTiles();
		splitBySuit();
	}

	/**
	 * Splits player 0's rows 0..12 by suit and stores rank + 1 (1..9, honours 1..7). The helpers
	 * treat values above 0 as tiles and -1 as empty, so rank 0 is never taken for an empty slot.
	 */
	private void splitBySuit() {
		int firstCount = 0;
		int secondCount = 0;
		int thirdCount = 0;
		int honorCount = 0;
		int[][] copy = new int[14][1];
		for (int i = 0; i < 13; i++) {
			copy[i][0] = tileGrid[i][0];
			if (copy[i][0] >= 0 && copy[i][0] <= 8) {
				suitTiles[0][firstCount] = copy[i][0] + 1;
				firstCount++;
			} else if (copy[i][0] >= 10 && copy[i][0] <= 18) {
				suitTiles[1][secondCount] = copy[i][0] + 1 - 10;
				secondCount++;
			} else if (copy[i][0] >= 20 && copy[i][0] <= 28) {
				suitTiles[2][thirdCount] = copy[i][0] + 1 - 20;
				thirdCount++;
			} else if (copy[i][0] >= 30 && copy[i][0] <= 36) {
				suitTiles[3][honorCount] = copy[i][0] + 1 - 30;
				honorCount++;
			}
		}
	}

	// returns 1 when scanning upwards finds at least as many melds as scanning downwards, else 2
	private int chooseScanDirection(int[] tiles) {
		// Consumes both the array passed in and its own copy, so isReadyHand passes a copy. Each
		// scan takes triples and runs, then counts leftover pairs; melds decide first and pairs
		// break a tie. Example: ranks 1, 1, 1, 2, 3 give one meld either way, but upward leaves 2,
		// 3 while downward leaves the pair 1, 1, so 2 is returned.
		int[] copy = new int[tiles.length];
		System.arraycopy(tiles, 0, copy, 0, tiles.length);
		int ascendingMelds = 0;
		int ascendingPairs = 0;
		int descendingMelds = 0;
		int descendingPairs = 0;
		int pairSkipped = 0;
		for (int tile = minPositive(tiles); tile <= maxValue(tiles); tile++) {
			int[] same;
			if ((same = indicesOf(tiles, tile)) != null) {
				if (same.length >= 3) {
					clearAt(tiles, same[0]);
					clearAt(tiles, same[1]);
					clearAt(tiles, same[2]);
					ascendingMelds++;
				}
				// Same pair look-ahead as in countMeldsAscending.
				if (same.length == 2 && pairSkipped == 0) {
					int[] higher;
					if ((higher = indicesAtLeast(tiles, tile + 1)) != null && higher.length > 3 && higher.length % 3 == 0
							&& countMeldsAscending(pick(tiles, higher)) == higher.length / 3) {
						continue;
					}
					pairSkipped = 1;
				}
			}
			if (containsTile(tiles, tile) && containsTile(tiles, tile + 1) && containsTile(tiles, tile + 2)) {
				clearAt(tiles, indexOfTile(tiles, tile));
				clearAt(tiles, indexOfTile(tiles, tile + 1));
				clearAt(tiles, indexOfTile(tiles, tile + 2));
				ascendingMelds++;
				if (countPositive(tiles) < 3) {
					break;
				}
				if (containsTile(tiles, tile)) {
					tile--;
				}
			}
		}
		if (hasPositive(tiles) && countPositive(tiles) >= 2) {
			int[] left = usedIndices(tiles);
			for (int i = 0; i < left.length; i++) {
				int[] same;
				if (tiles[left[i]] != -1 && (same = indicesOf(tiles, tiles[left[i]])) != null && same.length == 2) {
					clearAt(tiles, same[0]);
					clearAt(tiles, same[1]);
					ascendingPairs++;
				}
			}
		}
		for (int tile = maxValue(copy); tile >= minPositive(copy); tile--) {
			int[] same;
			if ((same = indicesOf(copy, tile)) != null && same.length >= 3) {
				clearAt(copy, same[0]);
				clearAt(copy, same[1]);
				clearAt(copy, same[2]);
				descendingMelds++;
			}
			if (containsTile(copy, tile) && containsTile(copy, tile - 1) && containsTile(copy, tile - 2)) {
				clearAt(copy, indexOfTile(copy, tile));
				clearAt(copy, indexOfTile(copy, tile - 1));
				clearAt(copy, indexOfTile(copy, tile - 2));
				descendingMelds++;
				if (countPositive(copy) < 3) {
					break;
				}
				if (containsTile(copy, tile)) {
					tile++;
				}
			}
		}
		if (hasPositive(copy) && countPositive(copy) >= 2) {
			int[] left = usedIndices(copy);
			for (int i = 0; i < left.length; i++) {
				int[] same;
				if (copy[left[i]] != -1 && (same = indicesOf(copy, copy[left[i]])) != null && same.length == 2) {
					clearAt(copy, same[0]);
					clearAt(copy, same[1]);
					descendingPairs++;
				}
			}
		}
		if (ascendingMelds == descendingMelds) {
			if (ascendingPairs >= descendingPairs) {
				return 1;
			}
			return 2;
		}
		if (ascendingMelds > descendingMelds) {
			return 1;
		}
		if (ascendingMelds < descendingMelds) {
			return 2;
		}
		return 1;
	}

	/**
	 * Counts melds greedily from the lowest rank, clearing them from tiles so that countPairs can
	 * see what is left. With exactly two of a rank and no pair kept yet, it keeps that pair,
	 * skipping the run test, when the tiles above split fully into melds of six or more tiles;
	 * otherwise it marks the pair as considered and lets the rank join a run. Example: for 2, 2,
	 * 3, 4, 5, 6, 7, 8 the six tiles above form two runs, so the 2s stay a pair.
	 */
	private int countMeldsAscending(int[] tiles) {
		int melds = 0;
		int pairSkipped = 0;
		for (int tile = minPositive(tiles); tile <= maxValue(tiles); tile++) {
			int[] same;
			if ((same = indicesOf(tiles, tile)) != null) {
				if (same.length >= 3) {
					clearAt(tiles, same[0]);
					clearAt(tiles, same[1]);
					clearAt(tiles, same[2]);
					melds++;
				} else if (same.length == 2 && pairSkipped == 0) {
					int[] higher;
					if ((higher = indicesAtLeast(tiles, tile + 1)) != null && higher.length > 3 && higher.length % 3 == 0
							&& countMeldsAscending(pick(tiles, higher)) == higher.length / 3) {
						continue;
					}
					pairSkipped = 1;
				}
			}
			if (containsTile(tiles, tile) && containsTile(tiles, tile + 1) && containsTile(tiles, tile + 2)) {
				clearAt(tiles, indexOfTile(tiles, tile));
				clearAt(tiles, indexOfTile(tiles, tile + 1));
				clearAt(tiles, indexOfTile(tiles, tile + 2));
				melds++;
				if (countPositive(tiles) < 3) {
					return melds;
				}
				// After a run the same rank is tried again if a copy is left, so 2, 2, 3, 3, 4, 4
				// yields two runs.
				if (containsTile(tiles, tile)) {
					tile--;
				}
			}
		}
		return melds;
	}

	/**
	 * Mirror of the ascending count from the highest rank, without the pair look-ahead; it also
	 * stops once fewer than three tiles remain.
	 */
	private int countMeldsDescending(int[] tiles) {
		int melds = 0;
		for (int tile = maxValue(tiles); tile >= minPositive(tiles); tile--) {
			int[] same;
			if ((same = indicesOf(tiles, tile)) != null && same.length >= 3) {
				clearAt(tiles, same[0]);
				clearAt(tiles, same[1]);
				clearAt(tiles, same[2]);
				melds++;
			}
			if (containsTile(tiles, tile) && containsTile(tiles, tile - 1) && containsTile(tiles, tile - 2)) {
				clearAt(tiles, indexOfTile(tiles, tile));
				clearAt(tiles, indexOfTile(tiles, tile - 1));
				clearAt(tiles, indexOfTile(tiles, tile - 2));
				melds++;
				if (countPositive(tiles) < 3) {
					return melds;
				}
				if (containsTile(tiles, tile)) {
					tile++;
				}
			}
		}
		return melds;
	}

	/**
	 * Counts and clears values present exactly twice among the remaining tiles; three equal values
	 * count as no pair.
	 */
	private int countPairs(int[] tiles) {
		int pairs = 0;
		if (hasPositive(tiles) && countPositive(tiles) >= 2) {
			int[] left = usedIndices(tiles);
			for (int i = 0; i < left.length; i++) {
				int[] same;
				if (tiles[left[i]] != -1 && (same = indicesOf(tiles, tiles[left[i]])) != null && same.length == 2) {
					clearAt(tiles, same[0]);
					clearAt(tiles, same[1]);
					pairs++;
				}
			}
		}
		return pairs;
	}

	/**
	 * Per-suit ready test on suitTiles, which prepareSuitTiles must fill first because this
	 * consumes it. Melds are taken in the direction chooseScanDirection picks, then pairs from
	 * what remains. Ready means four melds with one tile left, three melds and two pairs, three
	 * melds and one pair with two leftover tiles in one suit one or two ranks apart, or six pairs.
	 * Example: after three melds and the pair 5, 5, leftovers 3 and 4 in one suit give true.
	 */
	private boolean isReadyHand() {
		int melds = 0;
		int pairs = 0;
		for (int suit = 0; suit < 4; suit++) {
			int[] copy = new int[suitTiles[suit].length];
			if (hasPositive(suitTiles[suit])) {
				System.arraycopy(suitTiles[suit], 0, copy, 0, suitTiles[suit].length);
				if (chooseScanDirection(copy) == 1) {
					melds += countMeldsAscending(suitTiles[suit]);
				} else {
					melds += countMeldsDescending(suitTiles[suit]);
				}
			}
			if (hasPositive(suitTiles[suit])) {
				pairs += countPairs(suitTiles[suit]);
			}
		}
		if (melds == 4) {
			return true;
		}
		if (melds == 3) {
			if (pairs == 2) {
				return true;
			}
			if (pairs == 1) {
				int singles = 0;
				for (int suit = 0; suit < 4; suit++) {
					if (countPositive(suitTiles[suit]) == 1) {
						singles++;
					}
					if (countPositive(suitTiles[suit]) == 2) {
						int[] left = usedIndices(suitTiles[suit]);
						int gap;
						if ((gap = Math.abs(suitTiles[suit][left[0]] - suitTiles[suit][left[1]])) != 1 && gap != 2) {
							return false;
						}
						return true;
					}
				}
				if (singles >= 2) {
					return false;
				}
			}
		}
		if (pairs == 6) {
			return true;
		}
		return false;
	}

	/**
	 * Smallest value above 0, or maxValue when there is none, which is -1 for an array of empty
	 * slots.
	 */
	private int minPositive(int[] tiles) {
		int min = maxValue(tiles);
		for (int i = 0; i < tiles.length; i++) {
			if (tiles[i] < min && tiles[i] > 0) {
				min = tiles[i];
			}
		}
		return min;
	}

	/**
	 * Largest value, or -1 when every slot is -1.
	 */
	private static int maxValue(int[] tiles) {
		int max = -1;
		for (int i = 0; i < tiles.length; i++) {
			if (tiles[i] > max) {
				max = tiles[i];
			}
		}
		return max;
	}

	private static boolean hasPositive(int[] tiles) {
		for (int i = 0; i < tiles.length; i++) {
			if (tiles[i] > 0) {
				return true;
			}
		}
		return false;
	}

	private static int countPositive(int[] tiles) {
		int count = 0;
		for (int i = 0; i < tiles.length; i++) {
			if (tiles[i] > 0) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Positions whose value is not -1, or null when all are -1; callers check countPositive first.
	 */
	private static int[] usedIndices(int[] tiles) {
		int[] result = null;
		for (int i = 0; i < tiles.length; i++) {
			if (tiles[i] != -1) {
				if (result == null) {
					(result = new int[1])[0] = i;
				} else {
					int[] grown = new int[result.length + 1];
					System.arraycopy(result, 0, grown, 0, result.length);
					grown[result.length] = i;
					result = grown;
				}
			}
		}
		return result;
	}

	/**
	 * Values of 0 or less never match, so -1 slots are ignored; indexOfTile below follows the same
	 * rule.
	 */
	private static boolean containsTile(int[] tiles, int tile) {
		for (int i = 0; i < tiles.length; i++) {
			if (tiles[i] > 0 && tiles[i] == tile) {
				return true;
			}
		}
		return false;
	}

	private static int indexOfTile(int[] tiles, int tile) {
		for (int i = 0; i < tiles.length; i++) {
			if (tiles[i] > 0 && tiles[i] == tile) {
				return i;
			}
		}
		return -1;
	}

	private static void clearAt(int[] tiles, int index) {
		tiles[index] = -1;
	}

	/**
	 * Positions of tile among the filled slots, or null when it is absent; callers test for null
	 * before reading the length.
	 */
	private static int[] indicesOf(int[] tiles, int tile) {
		int[] result = null;
		for (int i = 0; i < tiles.length; i++) {
			if (tiles[i] != -1 && tiles[i] == tile) {
				if (result == null) {
					(result = new int[1])[0] = i;
				} else {
					int[] grown = new int[result.length + 1];
					System.arraycopy(result, 0, grown, 0, result.length);
					grown[result.length] = i;
					result = grown;
				}
			}
		}
		return result;
	}

	/**
	 * Seven-pairs readiness for player 0's 13 concealed tiles, only with no melds: a sorted copy
	 * is scanned for adjacent equal tiles, each found pair skipping its second tile, and six pairs
	 * with one single means ready. Four equal tiles count as two pairs.
	 */
	private boolean isSevenPairsReady() {
		if (columnCount[0] > 0) {
			return false;
		}
		int[] pairStarts = {-1, -1, -1, -1, -1, -1};
		int pairs = 0;
		int[][] copy = new int[14][1];
		for (int i = columnCount[0]; i < 13; i++) {
			copy[i][0] = tileGrid[i][0];
		}
		sortCopy(0, columnCount[0], 12, copy);
		for (int i = columnCount[0]; i < 13; i++) {
			if (i < 12 && copy[i][0] == copy[i + 1][0]) {
				pairStarts[pairs++] = i;
				i++;
			}
		}
		if (pairs == 6) {
			return true;
		}
		return false;
	}

	/**
	 * Greedy readiness for a meld-free hand: a sorted copy is cut from left to right into runs or
	 * triples of three and otherwise pairs. Four melds, six pairs, or three melds and two pairs
	 * count as ready.
	 */
	private boolean isMeldReady() {
		if (columnCount[0] > 0) {
			return false;
		}
		int[] meldStarts = {-1, -1, -1, -1};
		int[] pairStarts = {-1, -1, -1, -1, -1, -1};
		int melds = 0;
		int pairs = 0;
		int[][] copy = new int[14][1];
		for (int i = columnCount[0]; i < 13; i++) {
			copy[i][0] = tileGrid[i][0];
		}
		sortCopy(0, columnCount[0], 12, copy);
		for (int i = columnCount[0]; i < 13; i++) {
			if (i < 12 && (copy[i][0] == copy[i + 1][0] - 1 && copy[i + 1][0] == copy[i + 2][0] - 1
					|| copy[i][0] == copy[i + 1][0] && copy[i][0] == copy[i + 2][0])) {
				meldStarts[melds++] = i;
				i += 2;
			} else if (copy[i][0] == copy[i + 1][0]) {
				pairStarts[pairs++] = i;
				i++;
			}
		}
		if (melds == 4) {
			return true;
		}
		if (pairs == 6) {
			return true;
		}
		if (melds == 3 && pairs == 2) {
			return true;
		}
		return false;
	}

	/**
	 * Same test as canWinWith, for the tile already in row 13 of curPlayer. It fills lastDrawnTile
	 * and drawWaitType.
	 */
	private boolean canWinWithDrawn() {
		lastDrawnTile = tileGrid[13][curPlayer];
		int[] saved = new int[14];
		for (int i = 0; i <= 13; i++) {
			saved[i] = tileGrid[i][curPlayer];
		}
		int special = 0;
		boolean wins;
		if (isSevenPairs(curPlayer)) {
			wins = true;
			special = 1;
		} else if (isThirteenOrphans(curPlayer)) {
			wins = true;
			special = 1;
		} else if (handChecker.isSpecialHand(curPlayer)) {
			wins = true;
			special = 1;
		} else {
			wins = arrangeMelds(curPlayer, columnCount[curPlayer], false);
		}
		int matches = 0;
		if (wins && special == 0) {
			for (int i = columnCount[curPlayer]; i < winningHand.length; i++) {
				if (lastDrawnTile == winningHand[i]) {
					matches++;
				}
			}
			if (matches == 1) {
				drawWaitType = 2;
			} else if (matches == 2) {
				drawWaitType = 1;
			} else if (matches == 3) {
				if (winningHand[12] != lastDrawnTile && winningHand[13] != lastDrawnTile) {
					drawWaitType = 3;
				} else {
					drawWaitType = 4;
				}
			} else if (matches == 4) {
				drawWaitType = 4;
			}
		}
		for (int i = 0; i <= 13; i++) {
			tileGrid[i][curPlayer] = saved[i];
		}
		return wins;
	}

	/**
	 * Distinct triplet tiles among winningHand's four meld groups, padded with -1. The inner loop
	 * stops at the first equal entry, and a tile is added only when none matched; kongs count
	 * because buildWinningHand expands their markers.
	 */
	public final int[] getPongs() {
		int[] pongs = {-1, -1, -1, -1};
		int count = 0;
		for (int i = 0; i < 12; i += 3) {
			if (winningHand[i] == winningHand[i + 1] && winningHand[i + 1] == winningHand[i + 2]) {
				int seen = 0;
				while (winningHand[i] != pongs[seen] && ++seen < count) {}
				if (seen >= count) {
					pongs[count++] = winningHand[i];
				}
			}
		}
		return pongs;
	}

	/**
	 * Runs among the meld groups, suits only, repeats kept; unused entries stay -1.
	 */
	public final int[] getChows() {
		int[] chows = {-1, -1, -1, -1};
		int count = 0;
		for (int i = 0; i < 12; i += 3) {
			if (winningHand[i] == winningHand[i + 1] - 1 && winningHand[i + 1] == winningHand[i + 2] - 1 && winningHand[i] < 30) {
				chows[count++] = winningHand[i];
			}
		}
		return chows;
	}

	/**
	 * Number of entries of getChows that are not -1.
	 */
	public final int countChows() {
		int[] chows = getChows();
		int count = 0;
		for (int i = 0; i < chows.length; i++) {
			if (chows[i] != -1) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Copies the declared melds into winningHand with markers replaced: a -11 row takes the
	 * previous row's tile, and -1 and -10 rows take the next row's, so both tile, -10, tile and
	 * -1, tile, -11 become three equal tiles. arrangeMelds then fills the concealed part, and the
	 * column is restored afterwards.
	 */
	private void buildWinningHand(int player) {
		int[] saved = new int[14];
		for (int i = 0; i <= 13; i++) {
			saved[i] = tileGrid[i][player];
		}
		for (int i = 0; i <= columnCount[player]; i++) {
			if (tileGrid[i][player] != -1 && tileGrid[i][player] != -10) {
				if (tileGrid[i][player] == -11) {
					winningHand[i] = tileGrid[i - 1][player];
				} else {
					winningHand[i] = tileGrid[i][player];
				}
			} else {
				winningHand[i] = tileGrid[i + 1][player];
			}
		}
		arrangeMelds(player, columnCount[player], false);
		for (int i = 0; i <= 13; i++) {
			tileGrid[i][player] = saved[i];
		}
	}

	/**
	 * Concealed-only seven pairs: sorts all 14 rows and checks rows 0-1, 2-3 and so on up to
	 * 12-13; four equal tiles pass as two pairs. Callers restore the column after the sort.
	 */
	private boolean isSevenPairs(int player) {
		sevenPairs = false;
		if (columnCount[player] > 0) {
			return false;
		}
		sortHand(player, 0, 13);
		for (int i = 0; i < 13; i += 2) {
			if (tileGrid[i][player] != tileGrid[i + 1][player]) {
				return false;
			}
		}
		sevenPairs = true;
		return true;
	}

	/**
	 * Needs each of the 13 codes present with one of them exactly twice. It clears five fanEnabled
	 * entries whenever all 13 codes are present.
	 */
	private boolean isThirteenOrphans(int player) {
		thirteenOrphans = false;
		if (columnCount[player] > 0) {
			return false;
		}
		sortHand(player, 0, 13);
		boolean pairFound = false;
		int[] orphans = {0, 8, 10, 18, 20, 28, 30, 31, 32, 33, 34, 35, 36};
		for (int i = 0; i < 13; i++) {
			int count;
			if ((count = countTile(player, orphans[i], 0, 13)) == 0) {
				return false;
			}
			if (count == 2) {
				if (pairFound) {
					return false;
				}
				pairFound = true;
			}
		}
		thirteenOrphans = pairFound;
		fanEnabled[51] = false;
		fanEnabled[56] = false;
		fanEnabled[79] = false;
		fanEnabled[62] = false;
		fanEnabled[55] = false;
		return pairFound;
	}

	// splits the concealed tiles from start into one pair and melds, recording them in winningHand
	boolean arrangeMelds(int player, int start, boolean pairTaken) {
		// Backtracking: at start it tries the pair (once per hand), then a triple, then a run,
		// recursing on the rows after each and returning false when none completes. Sorting and
		// run swaps change tileGrid, so callers save and restore the column.
		sortHand(player, start, 13);
		if (!pairTaken && tileGrid[start][player] == tileGrid[start + 1][player]) {
			if (start + 2 == 14) {
				this.winningHand[12] = tileGrid[start][player];
				this.winningHand[13] = tileGrid[start][player];
				return true;
			}
			// Melds found after the pair are written two rows earlier, start - 2 to start, so
			// winningHand keeps melds together up to row 11 and the pair in rows 12..13. Example
			// with no declared melds: the pair at rows 0-1, and the next meld, found at start 2,
			// lands in rows 0..2.
			if (arrangeMelds(player, start + 2, true)) {
				this.winningHand[12] = tileGrid[start][player];
				this.winningHand[13] = tileGrid[start][player];
				return true;
			}
		}
		if (start + 3 < 15 && tileGrid[start][player] == tileGrid[start + 1][player]
				&& tileGrid[start][player] == tileGrid[start + 2][player]) {
			if (start + 3 == 14) {
				int tile = tileGrid[start][player];
				this.winningHand[11] = tile;
				this.winningHand[10] = tile;
				this.winningHand[9] = tile;
				return true;
			}
			if (arrangeMelds(player, start + 3, pairTaken)) {
				if (pairTaken) {
					int tile = tileGrid[start][player];
					this.winningHand[start] = tile;
					this.winningHand[start - 1] = tile;
					this.winningHand[start - 2] = tile;
				} else {
					int tile = tileGrid[start][player];
					this.winningHand[start + 2] = tile;
					this.winningHand[start + 1] = tile;
					this.winningHand[start] = tile;
				}
				return true;
			}
		}
		// A run needs the next two ranks anywhere in the rows after start; they are swapped into
		// start + 1 and start + 2 so recursion continues after them. Since 9, 19 and 29 are never
		// dealt, a run can't cross into the next suit: 7, 8 would need 9. Honours never form runs.
		if (tileGrid[start][player] < 30) {
			int second = findTile(player, tileGrid[start][player] + 1, start + 1, 13);
			int third = findTile(player, tileGrid[start][player] + 2, start + 1, 13);
			if (second != -1 && third != -1) {
				if (start + 3 == 14) {
					this.winningHand[9] = tileGrid[start][player];
					this.winningHand[10] = tileGrid[start][player] + 1;
					this.winningHand[11] = tileGrid[start][player] + 2;
					return true;
				}
				if (start + 3 < 15) {
					tileGrid[second][player] = tileGrid[start + 1][player];
					tileGrid[start + 1][player] = tileGrid[start][player] + 1;
					tileGrid[third][player] = tileGrid[start + 2][player];
					tileGrid[start + 2][player] = tileGrid[start][player] + 2;
					if (arrangeMelds(player, start + 3, pairTaken)) {
						if (pairTaken) {
							this.winningHand[start - 2] = tileGrid[start][player];
							this.winningHand[start - 1] = tileGrid[start][player] + 1;
							this.winningHand[start] = tileGrid[start][player] + 2;
						} else {
							this.winningHand[start] = tileGrid[start][player];
							this.winningHand[start + 1] = tileGrid[start][player] + 1;
							this.winningHand[start + 2] = tileGrid[start][player] + 2;
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Exchange sort of rows from..to, both included, in ascending code order; sortHand(p,
	 * columnCount[p], 12) leaves row 13 out.
	 */
	public final void sortHand(int player, int from, int to) {
		for (int i = from; i < to; i++) {
			for (int j = i + 1; j < to + 1; j++) {
				if (tileGrid[i][player] > tileGrid[j][player]) {
					int tile = tileGrid[i][player];
					tileGrid[i][player] = tileGrid[j][player];
					tileGrid[j][player] = tile;
				}
			}
		}
	}

	/**
	 * Same sort on a separate array, used on copies so the hand keeps its order.
	 */
	private void sortCopy(int column, int from, int to, int[][] tiles) {
		for (int i = from; i < to; i++) {
			for (int j = i + 1; j < to + 1; j++) {
				if (tiles[i][column] > tiles[j][column]) {
					int tile = tiles[i][column];
					tiles[i][column] = tiles[j][column];
					tiles[j][column] = tile;
				}
			}
		}
	}

	// player 5 counts in winningHand instead of a hand
	public final int countTile(int player, int tile, int from, int to) {
		// Both ends of the range count, so countTile(p, t, columnCount[p], 13) includes the drawn
		// tile.
		int count = 0;
		if (player == 5) {
			for (int i = from; i <= to; i++) {
				if (winningHand[i] == tile) {
					count++;
				}
			}
		} else {
			for (int i = from; i <= to; i++) {
				if (tileGrid[i][player] == tile) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * First matching row in from..to, both included, or -1; player 5 searches winningHand.
	 */
	public final int findTile(int player, int tile, int from, int to) {
		if (player == 5) {
			for (int i = from; i <= to; i++) {
				if (winningHand[i] == tile) {
					return i;
				}
			}
		} else {
			for (int i = from; i <= to; i++) {
				if (tileGrid[i][player] == tile) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Passes the deal only after the non-dealer wins; when it wraps back to 0 the round wind
	 * advances through 0..3 and back to 0. Example: dealer 1 and winner 0 give dealer 0 and
	 * roundWind + 1.
	 */
	private void advanceDealer() {
		if (winner != -1 && winner != dealer) {
			dealer++;
			if (dealer > 1) {
				dealer = 0;
				roundWind++;
				if (roundWind == 4) {
					roundWind = 0;
				}
			}
		}
	}

	/**
	 * Counts copies of tile left in the wall. newGame fills it in code order and draws shift the
	 * rest without reordering, so copies sit side by side; the count ends where the first run of
	 * matches ends.
	 */
	public final int countInWall(int tile) {
		int count = 0;
		for (int i = 1; i <= wall[0]; i++) {
			if (wall[i] == tile) {
				count++;
				if (wall[i + 1] != tile) {
					return count;
				}
			}
		}
		return count;
	}

	/**
	 * Draws a small face-up tile from the userPai sheet, column rank and row suit; style 0 is
	 * player 0's layout, style 2 the opponent's through drawImageRegion, and other styles draw
	 * nothing. A code outside the dealt set marks the game drawn.
	 */
	private void drawMeldTile(Graphics graphics, int tile, int x, int y, int style) {
		int row = tile / 10;
		int column = tile % 10;
		if (tile >= 0 && tile <= 36 && tile != 9 && tile != 19 && tile != 29) {
			if (style == 0) {
				drawRegion(graphics, x + 30 - tileOffsetX - 10, y - 68, gameScreen.paidi2.getWidth(),
						gameScreen.paidi2.getHeight(), 0, 0, gameScreen.paidi2);
				drawRegion(graphics, x + 30 - tileOffsetX - 10, y - 6 - 68, tileWidth, tileHeight, tileWidth * column,
						tileHeight * row, gameScreen.userPai);
				return;
			}
			if (style == 2) {
				drawRegion(graphics, x + 30 - 40, y - 57, gameScreen.paidi2.getWidth(),
						gameScreen.paidi2.getHeight(), 0, 0, gameScreen.paidi2);
				MahjongCanvas.drawImageRegion(x + 30 - 40, y - 57, tileWidth, tileHeight, tileWidth * column,
						tileHeight * row, gameScreen.userPai, 4);
			}
			return;
		}
		drawnGame = true;
	}

	/**
	 * Big tile from the dapai sheet in 17 by 23 cells; style 0 draws nothing.
	 */
	private void drawBigTile(Graphics graphics, int tile, int x, int y, int style) {
		int row = tile / 10;
		int column = tile % 10;
		if (tile >= 0 && tile <= 36 && tile != 9 && tile != 19 && tile != 29) {
			if (style == 0) {
				return;
			}
			if (style == 2) {
				drawRegion(graphics, x + 24 - tileOffsetX - 3, y, 17, 23, 17 * column, 23 * row, gameScreen.dapai);
			}
			return;
		}
		drawnGame = true;
	}

	/**
	 * Draws the raised big tile over player 0's cursor, framed by dapai0 and xianbigPai; an
	 * unselected tile draws nothing.
	 */
	private void drawSelectedTile(Graphics graphics, int tile, int x, int y, boolean selected) {
		int row = tile / 10;
		int column = tile % 10;
		if (tile >= 0 && tile <= 36 && tile != 9 && tile != 19 && tile != 29) {
			if (selected) {
				graphics.drawImage(gameScreen.dapai0, x + 24 - 7, y - 56 - 75, Graphics.HCENTER | Graphics.TOP);
				drawRegion(graphics, x + 24 - tileOffsetX - 7, y - 56 + 8 - 75 + 2, 17, 23, 17 * column, 23 * row,
						gameScreen.dapai);
				drawRegion(graphics, x + 20 - tileOffsetX - 5 - 3, y - 1 - 58 - 75 + 1,
						gameScreen.xianbigPai.getWidth(), gameScreen.xianbigPai.getHeight(), 0, 0,
						gameScreen.xianbigPai);
			}
			return;
		}
		drawnGame = true;
	}

	/**
	 * Big tile for the discard popup, drawn only when visible is true.
	 */
	private void drawPopupTile(Graphics graphics, int tile, int x, int y, boolean visible) {
		int row = tile / 10;
		int column = tile % 10;
		if (tile >= 0 && tile <= 36 && tile != 9 && tile != 19 && tile != 29) {
			if (visible) {
				drawRegion(graphics, x + 24 - tileOffsetX, y, 17, 23, 17 * column, 23 * row, gameScreen.dapai);
			}
			return;
		}
		drawnGame = true;
	}

	/**
	 * Draws a hand tile on its base; the selected one moves 4 pixels right and gets the rim
	 * overlay.
	 */
	private void drawHandTile(Graphics graphics, int tile, int x, int y, boolean selected) {
		int row = tile / 10;
		int column = tile % 10;
		if (tile >= 0 && tile <= 36 && tile != 9 && tile != 19 && tile != 29) {
			if (selected) {
				drawRegion(graphics, x + 4 + 30 - tileOffsetX, y, gameScreen.paidi.getWidth(),
						gameScreen.paidi.getHeight(), 0, 0, gameScreen.paidi);
				drawRegion(graphics, x + 4 + 30 - tileOffsetX, y, 12, 21, 12 * column, 21 * row, gameScreen.userPai);
				drawRegion(graphics, x + 30 - tileOffsetX + 3, y - 1 + 2, gameScreen.rim.getWidth(),
						gameScreen.rim.getHeight(), 0, 0, gameScreen.rim);
				return;
			}
			drawRegion(graphics, x + 30 - tileOffsetX, y, gameScreen.paidi.getWidth(),
					gameScreen.paidi.getHeight(), 0, 0, gameScreen.paidi);
			drawRegion(graphics, x + 30 - tileOffsetX, y - 2, 12, 21, 12 * column, 21 * row, gameScreen.userPai);
			return;
		}
		drawnGame = true;
	}

	/**
	 * Shows the width by height area at (sourceX, sourceY) of image at (x, y) by clipping to the
	 * target and offsetting the whole image, then restores a 176 by 220 clip. Nothing happens when
	 * image or graphics is null.
	 */
	private static void drawRegion(Graphics graphics, int x, int y, int width, int height, int sourceX, int sourceY,
			Image image) {
		if (image != null && graphics != null) {
			graphics.setClip(x, y, width, height);
			graphics.drawImage(image, x - sourceX, y - sourceY, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, 0, 176, 220);
			return;
		}
	}

	/**
	 * One step of the opponent's turn. With 13 tiles it draws, but skips one step when
	 * skipCooldown is 20 or more, skipPlayer differs from curPlayer - 1 and randomRange(0, 9)
	 * gives 5; the skip sets skipCooldown 0 and skipPlayer to curPlayer - 1, either of which makes
	 * later steps draw. With 14 tiles it wins when it can, after winDelay steps showing aiAction
	 * 5, else declares a kong or discards. After a discard, claims are checked as win, peng, kong,
	 * then chi; with nothing claimed or offered the turn goes to player 0.
	 */
	private void aiTurn() {
		if (hasDrawn == 0) {
			if (skipCooldown < 20 || skipPlayer == curPlayer - 1) {
				hasDrawn = 1;
				tileGrid[13][curPlayer] = drawFromWall();
				return;
			}
			if (MahjongCanvas.randomRange(0, 9) != 5) {
				hasDrawn = 1;
				tileGrid[13][curPlayer] = drawFromWall();
				return;
			}
			skipCooldown = 0;
			skipPlayer = curPlayer - 1;
		} else if (canWinWithDrawn()) {
			if (winDelay > 0) {
				aiAction = 5;
				winDelay--;
				return;
			}
			try {
				aiAction = 0;
				declareWin(curPlayer);
			} catch (Exception ex) {
				ex.printStackTrace();
				return;
			}
		} else {
			if (canDeclareKong()) {
				pendingClaim = 3;
				claimant = curPlayer;
				aiAction = 3;
				consumeWallTail();
				turnTimer = -5;
				return;
			}
			aiDiscard();
			int winClaimer = -1;
			try {
				winClaimer = checkWinOnDiscard();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			boolean chiClaimed = false;
			boolean pengClaimed = false;
			boolean kongClaimed = false;
			if (winClaimer == -1 || winClaimer == 0) {
				try {
					pengClaimed = checkPengOnDiscard(winClaimer);
					kongClaimed = checkKongOnDiscard(winClaimer);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Chi is also tested while player 0 already has a peng offer, so both offers can
				// be open at once.
				if (curPlayer == 1 && canPeng || winClaimer == 0 && curPlayer == 1 || !pengClaimed && !kongClaimed && winClaimer == -1) {
					chiClaimed = checkChiOnDiscard();
				}
			}
			if (winClaimer != -1 && winClaimer != 0) {
				try {
					declareWin(winClaimer);
					return;
				} catch (Exception ex) {
					ex.printStackTrace();
					return;
				}
			}
			if (!canChi && !canKong && !canPeng) {
				if (canHu) {
					return;
				}
				if (!pengClaimed && !kongClaimed && !chiClaimed) {
					if (curPlayer >= 1) {
						curPlayer = 0;
						claimant = -1;
						turnTimer = 0;
						return;
					}
					curPlayer++;
					return;
				}
				turnTimer = -5;
			}
		}
	}

	/**
	 * Takes the top discard as a chi for player. With a tile one rank below, it uses the tile two
	 * below when present (tile - 2, tile - 1, tile), otherwise one above (tile - 1, tile, tile +
	 * 1); with none below it uses the two above. Row 13 keeps the tile from row columnCount + 2
	 * before the run is written, leaving 14 tiles to discard from.
	 */
	private void aiClaimChi(int player) {
		int tile = discardGrid[discardGrid[0][curPlayer]][curPlayer];
		int hasMinus2 = 0;
		int hasMinus1 = 0;
		for (int i = columnCount[player]; i < 13; i++) {
			int other = tileGrid[i][player];
			if (tile % 10 > 1 && tile - other == 2) {
				hasMinus2 = 1;
			}
			if (tile % 10 > 0 && tile - other == 1) {
				hasMinus1 = 1;
			}
		}
		if (hasMinus1 != 0) {
			if (hasMinus2 != 0) {
				for (int i = columnCount[player]; i <= 12; i++) {
					if (tileGrid[i][player] == tile - 2) {
						tileGrid[i][player] = tileGrid[columnCount[player]][player];
						break;
					}
				}
				for (int i = columnCount[player] + 1; i <= 12; i++) {
					if (tileGrid[i][player] == tile - 1) {
						tileGrid[i][player] = tileGrid[columnCount[player] + 1][player];
						break;
					}
				}
				tileGrid[13][player] = tileGrid[columnCount[player] + 2][player];
				tileGrid[columnCount[player]][player] = tile - 2;
				tileGrid[columnCount[player] + 1][player] = tile - 1;
				tileGrid[columnCount[player] + 2][player] = tile;
				columnCount[player] += 3;
			} else {
				for (int i = columnCount[player]; i <= 12; i++) {
					if (tileGrid[i][player] == tile - 1) {
						tileGrid[i][player] = tileGrid[columnCount[player]][player];
						break;
					}
				}
				for (int i = columnCount[player] + 1; i <= 12; i++) {
					if (tileGrid[i][player] == tile + 1) {
						tileGrid[i][player] = tileGrid[columnCount[player] + 1][player];
						break;
					}
				}
				tileGrid[13][player] = tileGrid[columnCount[player] + 2][player];
				tileGrid[columnCount[player]][player] = tile - 1;
				tileGrid[columnCount[player] + 1][player] = tile;
				tileGrid[columnCount[player] + 2][player] = tile + 1;
				columnCount[player] += 3;
			}
		} else {
			for (int i = columnCount[player]; i <= 12; i++) {
				if (tileGrid[i][player] == tile + 1) {
					tileGrid[i][player] = tileGrid[columnCount[player]][player];
					break;
				}
			}
			for (int i = columnCount[player] + 1; i <= 12; i++) {
				if (tileGrid[i][player] == tile + 2) {
					tileGrid[i][player] = tileGrid[columnCount[player] + 1][player];
					break;
				}
			}
			tileGrid[13][player] = tileGrid[columnCount[player] + 2][player];
			tileGrid[columnCount[player]][player] = tile;
			tileGrid[columnCount[player] + 1][player] = tile + 1;
			tileGrid[columnCount[player] + 2][player] = tile + 2;
			columnCount[player] += 3;
		}
		sortHand(player, columnCount[player], 13);
		hasDrawn = 1;
		discardGrid[0][curPlayer]--;
		curPlayer = player;
	}

	/**
	 * Chooses and makes the opponent's discard. It counts tiles per suit, melds included, and
	 * pairs among concealed tiles. With four or more pairs it throws a single with the fewest
	 * copies left in the wall; otherwise, if the melds share one suit, it may chase a flush and
	 * throw an off-suit tile. Failing those it tries an isolated honour, then a tile more than 2
	 * ranks from both neighbours, then more than 1, then findPairDiscard, and row 13 last; the
	 * thrown row then takes row 13's tile.
	 */
	private void aiDiscard() {
		int pairCount = 0;
		int tile = -1;
		int firstSuitCount = 0;
		int secondSuitCount = 0;
		int thirdSuitCount = 0;
		int honorCount = 0;
		try {
			discardCount++;
			sortHand(curPlayer, columnCount[curPlayer], 13);
			for (int i = 0; i < columnCount[curPlayer]; i += 3) {
				// A concealed kong starts with -1, so its tile is read from the next row.
				if ((tile = tileGrid[i][curPlayer] == -1 ? tileGrid[i + 1][curPlayer] : tileGrid[i][curPlayer]) >= 30) {
					honorCount += 3;
				} else if (tile >= 20) {
					thirdSuitCount += 3;
				} else if (tile >= 10) {
					secondSuitCount += 3;
				} else {
					firstSuitCount += 3;
				}
			}
			for (int i = columnCount[curPlayer]; i < 14; i++) {
				if (tileGrid[i][curPlayer] >= 30) {
					honorCount++;
				} else if (tileGrid[i][curPlayer] >= 20) {
					thirdSuitCount++;
				} else if (tileGrid[i][curPlayer] >= 10) {
					secondSuitCount++;
				} else {
					firstSuitCount++;
				}
			}
			for (int i = columnCount[curPlayer]; i <= 12; i++) {
				// A pair is counted at each row whose value differs from the last value checked
				// and equals the next, so three or four equal tiles count once.
				if (tileGrid[i][curPlayer] != tile && (tile = tileGrid[i][curPlayer]) == tileGrid[i + 1][curPlayer]) {
					pairCount++;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		int discardIndex = -1;
		int fewestLeft = 100;
		int lastTile = -1;
		try {
			if (pairCount >= 4) {
				// many pairs: throw the tile with the fewest copies left in the wall
				for (int i = columnCount[curPlayer]; i <= 13; i++) {
					if (tileGrid[i][curPlayer] != lastTile) {
						lastTile = tileGrid[i][curPlayer];
						if (i == 13 || lastTile != tileGrid[i + 1][curPlayer]) {
							int left;
							if ((left = countInWall(lastTile)) < fewestLeft) {
								discardIndex = i;
								fewestLeft = left;
							}
							if (fewestLeft == 0) {
								break;
							}
						}
					}
				}
			} else {
				int fullFlush = 1;
				int halfFlush = 1;
				int suit = tileGrid[0][curPlayer] / 10;
				for (int i = 0; i < columnCount[curPlayer]; i++) {
					if (tileGrid[i][curPlayer] >= 30) {
						fullFlush = 0;
					} else if (tileGrid[i][curPlayer] / 10 != suit) {
						fullFlush = 0;
						halfFlush = 0;
					}
				}
				// The flush target is the largest suit. Example: 9 tiles of one suit plus 2
				// honours make 11, enough for a half flush (10 or more) but not a full flush,
				// which needs 10 in the suit alone.
				if (halfFlush != 0) {
					suit = 0;
					int best = firstSuitCount;
					if (firstSuitCount < secondSuitCount) {
						suit = 1;
						best = secondSuitCount;
					}
					if (best < thirdSuitCount) {
						suit = 2;
						best = thirdSuitCount;
					}
					if (best + honorCount < 10) {
						halfFlush = 0;
						fullFlush = 0;
					} else if (best < 10) {
						fullFlush = 0;
					}
				}
				if (halfFlush != 0) {
					for (int i = columnCount[curPlayer]; i <= 13; i++) {
						if (tileGrid[i][curPlayer] < 30 && tileGrid[i][curPlayer] / 10 != suit) {
							discardIndex = i;
							break;
						}
					}
				}
				if (fullFlush != 0 && discardIndex == -1) {
					for (int i = columnCount[curPlayer]; i <= 13; i++) {
						if (tileGrid[i][curPlayer] / 10 != suit) {
							discardIndex = i;
							break;
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			if (discardIndex == -1) {
				for (int i = columnCount[curPlayer] + 1; i <= 13; i++) {
					if (tileGrid[i][curPlayer] >= 30 && (i == 13 && tileGrid[i][curPlayer] != tileGrid[i - 1][curPlayer]
							|| i < 13 && tileGrid[i][curPlayer] != tileGrid[i - 1][curPlayer]
									&& tileGrid[i][curPlayer] != tileGrid[i + 1][curPlayer])) {
						discardIndex = i;
						break;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			if (discardIndex == -1) {
				for (int i = columnCount[curPlayer]; i < 13; i++) {
					// A tile with rank 0 or code 8 ends the search at once; other matches keep the
					// search going, so the last match is kept.
					if (i == columnCount[curPlayer] && tileGrid[i][curPlayer] < tileGrid[i + 1][curPlayer] - 2
							|| i > 0 && i == 13 && tileGrid[i][curPlayer] > tileGrid[i - 1][curPlayer] + 2
							|| i > 0 && tileGrid[i][curPlayer] < tileGrid[i + 1][curPlayer] - 2
									&& tileGrid[i][curPlayer] > tileGrid[i - 1][curPlayer] + 2) {
						discardIndex = i;
						if (tileGrid[i][curPlayer] % 10 == 0 || tileGrid[i][curPlayer] == 8) {
							break;
						}
					}
				}
			}
			if (discardIndex == -1) {
				for (int i = columnCount[curPlayer]; i < 13; i++) {
					if (i == columnCount[curPlayer] && tileGrid[i][curPlayer] < tileGrid[i + 1][curPlayer] - 1
							|| i == 13 && tileGrid[i][curPlayer] > tileGrid[i - 1][curPlayer] + 1
							|| tileGrid[i][curPlayer] < tileGrid[i + 1][curPlayer] - 1
									&& tileGrid[i][curPlayer] > tileGrid[i - 1][curPlayer] + 1) {
						discardIndex = i;
						if (tileGrid[i][curPlayer] % 10 == 0 || tileGrid[i][curPlayer] == 8) {
							break;
						}
					}
				}
			}
			if (discardIndex == -1) {
				discardIndex = findPairDiscard(curPlayer);
			}
		} catch (Exception ex) {
			discardIndex = -1;
		}
		// Any index outside 0..13 falls back to the drawn tile in row 13.
		if (discardIndex < 0 || discardIndex > 13) {
			discardIndex = 13;
		}
		discardGrid[0][curPlayer]++;
		discardGrid[discardGrid[0][curPlayer]][curPlayer] = tileGrid[discardIndex][curPlayer];
		discardPopupTimer = 0;
		discardPopupVisible = true;
		discardPopupTile = tileGrid[discardIndex][curPlayer];
		tileGrid[discardIndex][curPlayer] = tileGrid[13][curPlayer];
		sortHand(curPlayer, columnCount[curPlayer], 12);
		hasDrawn = 0;
	}

	/**
	 * Returns a row to discard from when the hand holds two or more isolated pairs, a pair with no
	 * tile within one rank on either side, taking the last found; otherwise when it holds two or
	 * more isolated two-tile runs, again the last found. Rows 12 and 13 are checked separately,
	 * and -1 means neither count reached 2.
	 */
	private int findPairDiscard(int player) {
		int previous = tileGrid[columnCount[player]][player];
		int isolatedPairs = 0;
		int candidate = -1;
		int start = columnCount[player];
		if (tileGrid[start][player] == tileGrid[start + 1][player] && tileGrid[start][player] < tileGrid[start + 2][player] - 1) {
			isolatedPairs = 1;
		}
		for (int i = start + 1; i <= 11; i++) {
			if (tileGrid[i][player] != previous && tileGrid[i][player] == tileGrid[i + 1][player]
					&& tileGrid[i][player] < tileGrid[i + 2][player] - 1 && tileGrid[i][player] > tileGrid[i - 1][player] + 1) {
				isolatedPairs++;
				candidate = i;
			}
			previous = tileGrid[i][player];
		}
		if (tileGrid[11][player] < tileGrid[12][player] - 1 && tileGrid[12][player] == tileGrid[13][player]) {
			isolatedPairs++;
			candidate = 13;
		}
		if (isolatedPairs >= 2) {
			return candidate;
		}
		int isolatedRuns = 0;
		if (tileGrid[start][player] == tileGrid[start + 1][player] - 1
				&& tileGrid[start][player] < tileGrid[start + 2][player] - 2) {
			isolatedRuns = 1;
		}
		for (int i = start + 1; i <= 11; i++) {
			if (tileGrid[i][player] > tileGrid[i - 1][player] + 1 && tileGrid[i][player] == tileGrid[i + 1][player] - 1
					&& tileGrid[i][player] < tileGrid[i + 2][player] - 2) {
				isolatedRuns++;
				candidate = i;
			}
		}
		if (tileGrid[11][player] < tileGrid[12][player] - 1 && tileGrid[12][player] == tileGrid[13][player] - 1) {
			isolatedRuns++;
			candidate = 12;
		}
		if (isolatedRuns >= 2) {
			return candidate;
		}
		return -1;
	}

	/**
	 * A normal step happens on every sixth call (turnTimer counts 0..5, and a value of -5 adds more
	 * calls). The player's draw waits for three such steps. A pending claim resolves once turnTimer
	 * reaches 10.
	 */
	private void updateTurn() {
		// Turn steps run only at phase 4 with no claim pending, and pause while player 0 holds 14
		// tiles so the keys decide the discard.
		if (phase == 4 && claimant == -1 && (curPlayer != 0 || hasDrawn != 1)) {
			if (turnTimer == 5) {
				if (curPlayer != 0) {
					aiTurn();
				} else if (++playerWaitTicks > 2) {
					drawTile();
					playerWaitTicks = 0;
				}
				turnTimer = 0;
				return;
			}
			turnTimer++;
			return;
		}
		// A pending claim resolves when turnTimer reaches 10; each branch requires canChi to be
		// false.
		if (claimant >= 0) {
			if (turnTimer == 10) {
				aiAction = 0;
				replyChatVisible = true;
				chatLinePending = true;
				chatTimer = 0;
				int tile = discardGrid[discardGrid[0][curPlayer]][curPlayer];
				// Peng for the claimant: two copies move into rows start and start + 1, row 13
				// keeps the tile displaced from start + 2, and the three rows get the discard;
				// with 14 tiles the claimant discards next.
				if (pendingClaim == 1 && !canChi) {
					discardGrid[0][curPlayer]--;
					curPlayer = claimant;
					int start = columnCount[curPlayer];
					tileGrid[13][curPlayer] = tile;
					for (int i = start; i <= 12; i++) {
						if (tileGrid[i][curPlayer] == tile) {
							tileGrid[i][curPlayer] = tileGrid[start][curPlayer];
							break;
						}
					}
					for (int i = columnCount[curPlayer]; i <= 12; i++) {
						if (tileGrid[i][curPlayer] == tile) {
							tileGrid[i][curPlayer] = tileGrid[start + 1][curPlayer];
							break;
						}
					}
					tileGrid[13][curPlayer] = tileGrid[start + 2][curPlayer];
					tileGrid[start][curPlayer] = tile;
					tileGrid[start + 1][curPlayer] = tile;
					tileGrid[start + 2][curPlayer] = tile;
					columnCount[curPlayer] += 3;
					hasDrawn = 1;
				} else if (pendingClaim == 2 && !canChi) {
					claimKong(claimant);
					hasDrawn = 0;
				} else if (pendingClaim == 3 && !canChi) {
					declareKong(claimant);
					hasDrawn = 0;
				} else if (pendingClaim == 4 && !canChi) {
					aiClaimChi(claimant);
					hasDrawn = 1;
				}
				claimant = -1;
				// -5 adds ten counts before the next turn step.
				turnTimer = -5;
				phase = 4;
				pendingClaim = 0;
				return;
			}
			turnTimer++;
		}
	}

	/**
	 * Adds amount unless player 0's money is already 0 or less, in which case it is set to 0 and
	 * amount is ignored.
	 */
	public final void addPlayerMoney(int amount) {
		if (gameScreen.roleMoney <= 0) {
			gameScreen.roleMoney = 0;
			return;
		}
		gameScreen.roleMoney = gameScreen.roleMoney + amount;
	}

	/**
	 * Changes the opponent's money unless it has reached opponentStartMoney plus player 0's money,
	 * in which case the change is dropped.
	 */
	private void addOpponentMoney(int amount) {
		if (gameScreen.opponentMoney >= gameScreen.opponentStartMoney + gameScreen.roleMoney) {
			gameScreen.opponentMoney = gameScreen.opponentMoney;
			return;
		}
		gameScreen.opponentMoney = gameScreen.opponentMoney + amount;
	}

	/**
	 * Plays speedAnim for claim icons other than 4, 5 and 6; when play returns -1 it moves to
	 * frame 1 and opens the idle bubble.
	 */
	private void drawTableAnimation(Graphics graphics) {
		if (claimIcon != 6 && claimIcon != 4 && claimIcon != 5) {
			if (!gameScreen.isLoadingComplete) {
				if (gameScreen.speedAnim.play(graphics, animationFrame, 0, 400, false, false) == -1) {
					animationFrame = 1;
					gameScreen.speedAnim.setFrame(animationFrame);
					idleChatVisible = true;
					chatTimer = 0;
					return;
				}
			} else if (gameScreen.speedAnim.play(graphics, animationFrame, 0, 100, false, false) == -1) {
				animationFrame = 1;
				gameScreen.speedAnim.setFrame(animationFrame);
				idleChatVisible = true;
				chatTimer = 0;
			}
			return;
		}
	}

	/**
	 * Slides the three chi tiles in one after another: each is drawn at startX on its first step,
	 * two frame widths further left on its second, and at its chiSlotX afterwards, 2 pixels off on
	 * the step it lands. The second tile starts once the first has landed and the third once
	 * secondPlaced is set; redrawBackground repaints four strips of blankTransImage first.
	 */
	private void drawChiAnimation(Graphics graphics) {
		if (redrawBackground) {
			for (int i = 0; i < 4; i++) {
				graphics.drawImage(gameScreen.blankTransImage, 0, i * gameScreen.blankTransImage.getHeight(),
						Graphics.TOP | Graphics.LEFT);
			}
			redrawBackground = false;
		}
		int width = gameScreen.big_frame.getWidth();
		int startX = 176 - width / 2;
		slideStepFirst++;
		if (slideStepFirst < 2) {
			graphics.drawImage(gameScreen.big_frame, startX, meldFrameY, Graphics.TOP | Graphics.LEFT);
			drawBigTile(graphics, chiTileFirst, startX + chiTileOffsetX, chiTileY, 2);
		} else if (slideStepFirst >= 2 && slideStepFirst < 3) {
			graphics.drawImage(gameScreen.big_frame, startX - width * 2, meldFrameY, Graphics.TOP | Graphics.LEFT);
			drawBigTile(graphics, chiTileFirst, startX - width * 2 + chiTileOffsetX, chiTileY, 2);
		} else {
			if (shakeTiles) {
				graphics.drawImage(gameScreen.big_frame, chiSlotX[0] - 2, meldFrameY, Graphics.TOP | Graphics.LEFT);
				drawBigTile(graphics, chiTileFirst, chiSlotX[0] - 2 + chiTileOffsetX, chiTileY, 2);
			} else {
				graphics.drawImage(gameScreen.big_frame, chiSlotX[0], meldFrameY, Graphics.TOP | Graphics.LEFT);
				drawBigTile(graphics, chiTileFirst, chiSlotX[0] + chiTileOffsetX, chiTileY, 2);
			}
			if (slideStepSecond == 0) {
				redrawBackground = true;
			}
			slideStepSecond++;
		}
		if (slideStepSecond >= 1) {
			if (secondPlaced) {
				slideStepThird++;
			}
			if (slideStepSecond < 2) {
				graphics.drawImage(gameScreen.big_frame, startX, meldFrameY, Graphics.TOP | Graphics.LEFT);
				drawBigTile(graphics, chiTileSecond, startX + chiTileOffsetX, chiTileY, 2);
			} else if (slideStepSecond >= 2 && slideStepSecond < 3) {
				graphics.drawImage(gameScreen.big_frame, startX - width * 2, meldFrameY, Graphics.TOP | Graphics.LEFT);
				drawBigTile(graphics, chiTileSecond, startX - width * 2 + chiTileOffsetX, chiTileY, 2);
			} else {
				if (shakeTiles) {
					graphics.drawImage(gameScreen.big_frame, chiSlotX[1] - 2, meldFrameY, Graphics.TOP | Graphics.LEFT);
					drawBigTile(graphics, chiTileSecond, chiSlotX[1] - 2 + chiTileOffsetX, chiTileY, 2);
					shakeTiles = false;
					secondPlaced = true;
					redrawBackground = true;
				} else {
					graphics.drawImage(gameScreen.big_frame, chiSlotX[1], meldFrameY, Graphics.TOP | Graphics.LEFT);
					drawBigTile(graphics, chiTileSecond, chiSlotX[1] + chiTileOffsetX, chiTileY, 2);
				}
				if (!secondPlaced) {
					shakeTiles = true;
				}
			}
		}
		if (slideStepThird >= 1) {
			if (slideStepThird < 2) {
				graphics.drawImage(gameScreen.big_frame, startX, meldFrameY, Graphics.TOP | Graphics.LEFT);
				drawBigTile(graphics, chiTileThird, startX + chiTileOffsetX, chiTileY, 2);
				return;
			}
			if (slideStepThird >= 2 && slideStepThird < 3) {
				graphics.drawImage(gameScreen.big_frame, startX - width * 2, meldFrameY, Graphics.TOP | Graphics.LEFT);
				drawBigTile(graphics, chiTileThird, startX - width * 2 + chiTileOffsetX, chiTileY, 2);
				return;
			}
			if (shakeLast) {
				graphics.drawImage(gameScreen.big_frame, chiSlotX[2] - 2, meldFrameY, Graphics.TOP | Graphics.LEFT);
				drawBigTile(graphics, chiTileThird, chiSlotX[2] - 2 + chiTileOffsetX, chiTileY, 2);
				shakeTiles = false;
				shakeLast = false;
				thirdPlaced = true;
				redrawBackground = true;
			} else {
				graphics.drawImage(gameScreen.big_frame, chiSlotX[2], meldFrameY, Graphics.TOP | Graphics.LEFT);
				drawBigTile(graphics, chiTileThird, chiSlotX[2] + chiTileOffsetX, chiTileY, 2);
			}
			if (!thirdPlaced) {
				shakeLast = true;
				shakeTiles = true;
			}
		}
	}

	/**
	 * Returns all slide counters and flags to their start, so the next claim animation begins from
	 * its first step.
	 */
	private void resetAnimation() {
		slideStepFirst = 0;
		slideStepSecond = 0;
		slideStepThird = 0;
		thirdPlaced = false;
		secondPlaced = false;
		shakeLast = false;
		shakeTiles = false;
		slideStepSecond = 0;
		slideStepThird = 0;
		redrawBackground = false;
		animationFrame = 0;
	}

	/**
	 * The four kong tiles converge in three stages: steps 1..2 far out, 3..4 closer, then at
	 * kongSlotX and kongTileX.
	 */
	private void drawKongAnimation(Graphics graphics) {
		int width = gameScreen.big_frame.getWidth();
		int startX = 176 - width / 2;
		slideStepFirst++;
		if (slideStepFirst < 3) {
			graphics.drawImage(gameScreen.big_frame, startX, meldFrameY, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(gameScreen.big_frame, startX + width, meldFrameY, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(gameScreen.big_frame, -16, meldFrameY, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(gameScreen.big_frame, -width + 16, meldFrameY, Graphics.TOP | Graphics.LEFT);
			drawBigTile(graphics, claimTile, startX - 8 + 4, kongTileY, 2);
			drawBigTile(graphics, claimTile, startX + width - 8 + 4, kongTileY, 2);
			drawBigTile(graphics, claimTile, -20, kongTileY, 2);
			drawBigTile(graphics, claimTile, -width + 8 + 4, kongTileY, 2);
			return;
		}
		if (slideStepFirst >= 3 && slideStepFirst < 5) {
			graphics.drawImage(gameScreen.big_frame, 176 - width, meldFrameY, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(gameScreen.big_frame, 176 - 2 * width, meldFrameY, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(gameScreen.big_frame, width, meldFrameY, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(gameScreen.big_frame, 0, meldFrameY, Graphics.TOP | Graphics.LEFT);
			drawBigTile(graphics, claimTile, 176 - width - 8 + 4, kongTileY, 2);
			drawBigTile(graphics, claimTile, 176 - 2 * width - 8 + 4, kongTileY, 2);
			drawBigTile(graphics, claimTile, width - 6 + 4, kongTileY, 2);
			drawBigTile(graphics, claimTile, -2, kongTileY, 2);
			return;
		}
		graphics.drawImage(gameScreen.big_frame, kongSlotX[2] + 4, meldFrameY, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(gameScreen.big_frame, kongSlotX[3] + 4, meldFrameY, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(gameScreen.big_frame, kongSlotX[0] + 4, meldFrameY, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(gameScreen.big_frame, kongSlotX[1] + 4, meldFrameY, Graphics.TOP | Graphics.LEFT);
		drawBigTile(graphics, claimTile, kongTileX[2] + 4, kongTileY, 2);
		drawBigTile(graphics, claimTile, kongTileX[3] + 4, kongTileY, 2);
		drawBigTile(graphics, claimTile, kongTileX[0] + 4, kongTileY, 2);
		drawBigTile(graphics, claimTile, kongTileX[1] + 4, kongTileY, 2);
	}

	/**
	 * Peng version: three frames move in from the sides and the top, the tiles appear from step 3,
	 * and they settle at pengSlotX, pengTileX and pengTileY after step 4.
	 */
	private void drawPengAnimation(Graphics graphics) {
		int width = gameScreen.big_frame.getWidth();
		gameScreen.big_frame.getHeight();
		int startX = 176 - width / 2;
		slideStepFirst++;
		if (slideStepFirst < 3) {
			graphics.drawImage(gameScreen.big_frame, startX, meldFrameY, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(gameScreen.big_frame, -18, meldFrameY, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(gameScreen.big_frame, 98, -18, Graphics.TOP | Graphics.LEFT);
			return;
		}
		if (slideStepFirst >= 3 && slideStepFirst < 5) {
			graphics.drawImage(gameScreen.big_frame, startX - 45, meldFrameY, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(gameScreen.big_frame, 27, meldFrameY, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(gameScreen.big_frame, 98, 12, Graphics.TOP | Graphics.LEFT);
			drawBigTile(graphics, pengTile, 87, 14, 2);
			drawBigTile(graphics, pengTile, 16, pengTileY[1], 2);
			drawBigTile(graphics, pengTile, startX - 51 - 4, pengTileY[2], 2);
			return;
		}
		graphics.drawImage(gameScreen.big_frame, pengSlotX[2], meldFrameY, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(gameScreen.big_frame, pengSlotX[1], meldFrameY, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(gameScreen.big_frame, pengSlotX[0], meldFrameY - 46, Graphics.TOP | Graphics.LEFT);
		drawBigTile(graphics, pengTile, pengTileX[0] - 4, pengTileY[0], 2);
		drawBigTile(graphics, pengTile, pengTileX[1] - 4, pengTileY[1], 2);
		drawBigTile(graphics, pengTile, pengTileX[2] - 4, pengTileY[2], 2);
	}

	private void setSwapMark(int index, boolean marked) {
		swapMarks[index] = marked;
	}

	/**
	 * Draws the cursor box and a box for each marked row, 17 by 21 at selectTile and shifted 7
	 * pixels right beyond it to follow the hand's gap.
	 */
	private void drawSwapCursor(Graphics graphics, int x, int y) {
		graphics.setColor(4783872);
		if (swapCursor == selectTile) {
			graphics.drawRect(x, y, 17, 21);
		} else if (swapCursor > selectTile) {
			graphics.drawRect(x + 7, y, 12, 19);
		} else {
			graphics.drawRect(x, y, 12, 19);
		}
		for (int i = 0; i < 14; i++) {
			if (swapMarks[i]) {
				graphics.setColor(16711680);
				if (i == selectTile) {
					graphics.drawRect(5 + i * 11, y, 17, 21);
				} else if (i > selectTile) {
					graphics.drawRect(5 + i * 11 + 7, y, 12, 19);
				} else {
					graphics.drawRect(5 + i * 11, y, 12, 19);
				}
			}
		}
	}

	private void clearSwapMarks() {
		for (int i = 0; i < swapMarks.length; i++) {
			swapMarks[i] = false;
		}
		swapMode = false;
	}

	/**
	 * Each marked row is exchanged with a random wall tile from position 27 upward, so the wall
	 * count doesn't change; then all 14 rows are sorted and swap mode ends.
	 */
	private void applySwap() {
		for (int i = 0; i < swapMarks.length; i++) {
			if (swapMarks[i]) {
				int index = MahjongCanvas.randomRange(27, wall[0]);
				short tile = wall[index];
				wall[index] = (short) tileGrid[i][0];
				tileGrid[i][0] = tile;
			}
		}
		sortHand(0, 0, 13);
		clearSwapMarks();
	}

	/**
	 * Replaces row 13 with a random code from the drawn tile's suit range, among codes whose
	 * tileStock is above 0. The range is shuffled by swapping each position i with a random
	 * earlier one and the first code in stock is taken; nothing changes when the range has none.
	 * Neither wall nor tileStock is updated.
	 */
	private void pickNextTile() {
		int tile = tileGrid[13][0];
		int suitEnd = 0;
		if (tile >= 0 && tile <= 8) {
			this.suitStart = 0;
			suitEnd = 8;
		} else if (tile > 9 && tile < 19) {
			this.suitStart = 10;
			suitEnd = 18;
		} else if (tile >= 18 && tile <= 28) {
			this.suitStart = 20;
			suitEnd = 28;
		} else if (tile > 29 && tile <= 36) {
			this.suitStart = 30;
			suitEnd = 36;
		}
		int index;
		for (index = this.suitStart; index <= suitEnd && tileStock[index] <= 0; index++) {}
		if (index <= suitEnd) {
			shuffleCount = suitEnd - this.suitStart + 1;
			for (int i = 0; i < shuffleCount; i++) {
				shuffleOrder[i] = i + this.suitStart;
			}
			for (int i = shuffleCount - 1; i > 0; i--) {
				int other = MahjongCanvas.randomRange(0, i - 1);
				int swap = shuffleOrder[other];
				shuffleOrder[other] = shuffleOrder[i];
				shuffleOrder[i] = swap;
			}
			for (int i = 0; i < shuffleCount; i++) {
				if (tileStock[shuffleOrder[i]] > 0) {
					pickedTile = shuffleOrder[i];
					tileGrid[13][0] = pickedTile;
					return;
				}
			}
		}
	}
}
