/** The world map screen. */
public final class WorldMapScreen extends Gamestate {

	/**
	 * Half the width of the 240-pixel info panel: paint sets panelX to centerX minus this and
	 * panelCenterX back to centerX, so the panel is centred on the screen.
	 */
	static final int WIDGET_SIDE_WIDTH = 120;

	/**
	 * Current step of the screen's state machine. update walks IDLE, ENTRANCE, EXPANDING and
	 * FOCUSING; onAction moves FOCUSING to DEPARTURE and MOVE; EXECUTING hands straight on to
	 * SUBSCRIPT_INVOKE. The value is saved as an int by writeState, so the numbers below must stay
	 * stable.
	 */
	private int state;

	static final int STATE_IDLE		= 0;
	static final int STATE_ENTRANCE	= 1;
	static final int STATE_EXPANDING = 2;
	static final int STATE_FOCUSING	 = 3;
	static final int STATE_EXECUTING = 10;
	private static final int STATE_DEPARTURE = 4;
	private static final int STATE_MOVE = 5;
	private static final int STATE_POPUPMSG = 11;
	private static final int STATE_POPUPMSG_APPEARING = 12;
	private static final int STATE_SUBSCRIPT_INVOKE = 13;

	/**
	 * Node of the chapter's stage, found or created in the ENTRANCE step and marked highlighted.
	 * paint draws it before every other node and skips it in the node loop.
	 */
	private WorldMapNode targetSprite;
	/**
	 * Destination picked in DEPARTURE, or null when none is picked. Its width and height carry the
	 * event script id and entry that SUBSCRIPT_INVOKE passes to startScript.
	 */
	private WorldMapNode selectedSprite;
	/**
	 * Node of the current location, created by commands 132 or 135. The route line starts here,
	 * and moveSelection never picks it.
	 */
	private WorldMapNode focusSprite;

	/**
	 * Row index into GameData.areaTable, read from script register 1 in onEnter.
	 */
	private int chapter;

	/**
	 * Set once a turn action has run (EXECUTING or the shop in runAction). While set, menu entries
	 * 0 and 1 show message 282, and update in FOCUSING moves on to EXECUTING. ENTRANCE clears it.
	 */
	private boolean started;
	private WorldMapCamera camera;
	/**
	 * All map nodes in insertion order. After command 135, index 0 is the focus node and index 1
	 * is its first shown neighbour, which DEPARTURE selects first.
	 */
	private VectorList sprites;
	private Box infoPanel;
	private Box cursorWidget;
	/**
	 * Scratch box that mapSprite.applyFrameBounds fills for one frame, so paint can place text
	 * relative to that frame.
	 */
	private Box frameBounds;
	/** Menu entry under the cursor, 0 to 3. */
	private int menuIndex;
	/**
	 * Banner shown in POPUPMSG when the remaining count in register 0 has run out. Dismissing it
	 * leads to the title reset.
	 */
	private OutcomeBanner popup;

	/** Colours of the line from the current location to the selected one (outer line, inner line). */
	private int[][] palette;
	/**
	 * Column of palette holding the outer outline colour.
	 */
	private static final int PALETTE_OFF = 0;
	
	/**
	 * Column of palette holding the inner line colour.
	 */
	private static final int PALETTE_ON = 1;

	/**
	 * Sprite shared by all instances for the panel graphics. onEnter creates it and onPause
	 * releases it.
	 */
	static AnimatedSprite mapSprite = null;

	/**
	 * Rebuilds GameSession.sharedLists.areas for one chapter from record table 29109. findArea,
	 * markVisited and commands 135 and 136 all read the regions made here.
	 */
	static void loadAreas(int chapter) {
		RecordTable eventTable = new RecordTable();
		eventTable.load(29109);

		// Clears the list so regions from an earlier chapter do not remain.
		GameSession.sharedLists.areas.clear();

		int firstRow = -1;

		// Finds the chapter's first row
		for (int r = 0; r < eventTable.rowCount(); r++) {
			if (eventTable.getValue(r, 0) == chapter) {
				firstRow = r;
				break;
			}
		}

		// Starts at the first matching row and stops at the first row whose column 0 differs, so
		// rows of one event must be contiguous. If no row matched, firstRow stays -1 and the
		// first getUnsignedValue call receives row -1.
		for (int r = firstRow; r < eventTable.rowCount(); r++) {
			if (chapter != eventTable.getUnsignedValue(r, 0)) {
				break;
			}

			// Column 1 is the location id, column 2 the active flag, and column 3 the first-visit
			// script.
			int locationId	= eventTable.getUnsignedValue(r, 1);
			int activeFlag	= eventTable.getUnsignedValue(r, 2);
			int firstVisitScript	= eventTable.getUnsignedValue(r, 3);

			Region area = new Region();
			area.id = locationId;
			
			// A location counts as active only when column 2 is exactly 1; cleared needs both no
			// first-visit script (-1) and column 2 equal to 0.
			area.active = (activeFlag == 1);
			area.cleared = (firstVisitScript == -1) 
				&& (activeFlag == 0);
			// Only command 135 sets this; it is reset here on every load.
			area.forced = false; 
			GameSession.sharedLists.areas.add(area);
		}
	}

	public WorldMapScreen() {
		// the world map is depth 3: Gamestate.onInput opens the in-game menu there
		this.depth = 3;

		// Row 0 holds the colours for type 0 nodes and row 1 those for type 1 nodes. paint indexes
		// the rows by selectedSprite.type.
		palette = new int[][] {
			{0x000028FF, 0x003367FF},

			{0x00D6291E, 0x00E4A09C},
		};
	}

	/**
	 * Drops targetSprite when it is no longer in sprites (indexOfFrom returns -1). This keeps
	 * paint from drawing a node that is not in the current list.
	 */
	private void clearStaleTarget() {
		if (targetSprite != null) {
			int idx = sprites.indexOfFrom(targetSprite, 0);
			if (idx == -1) {
				targetSprite = null;
			}
		}
	}

	/**
	 * Sets the state and resets tickCount, so each state's tick limits in update count from its
	 * own start. It then runs that state's entry action. ENTRANCE and EXECUTING may call
	 * enterState again, so on return the state can differ from newState. Always returns true.
	 */
	private final boolean enterState(int newState) {
		state = newState;
		tickCount = 0;

		switch (this.state) {
			case STATE_ENTRANCE:
				clearStaleTarget();

				// Column 2 of the chapter's area row holds the stage's location id.
				String[] stageData = GameData.areaTable[chapter];

				int stageId = Integer.parseInt(stageData[2]);

				WorldMapNode targetNode = null;
				for (ObjectCursor cursor = VectorList.iterator(sprites); cursor.hasNext(); ) {
					WorldMapNode node = (WorldMapNode) cursor.next();
					if (node.id == stageId) {
						targetNode = node;
						break;
					}
				}

				// A node created here is not added to sprites. paint still draws it through
				// targetSprite, and clearStaleTarget nulls it on the next entry.
				if (targetNode == null) {
					targetNode = createSprite(stageId, (short)0, (short)0);
				}

				targetNode.highlighted = true;
				targetSprite = targetNode;

				// Requires focusSprite to be set. A type 1 focus starts the menu on entry 1; any
				// other type starts it on entry 0.
				if (this.focusSprite.type == 1) {
					menuIndex = 1;
				} else {
					menuIndex = 0;
				}

				started = false;
				// Register 0 holds the remaining count. At 0 or below, the popup replaces the
				// normal flow; for example, a value of 0 goes to POPUPMSG.
				if (ScriptInterpreter.instance().getRegister(0) <= 0) {
					enterState(STATE_POPUPMSG);
				}
			break;

			case STATE_FOCUSING:
				// Widens the info panel to the view width and keeps its height.
				infoPanel.setSize(MapRenderer.state.viewWidth, infoPanel.height);

				focusSprite.setActive(true);
			break;

			case STATE_DEPARTURE:
				this.focusSprite.setActive(false);

				// Needs at least two nodes; onAction's sprites.size() <= 1 check keeps DEPARTURE
				// from being entered with fewer.
				setSelected( (WorldMapNode) sprites.get(1) );
			break;

			case STATE_MOVE:
				// The pressed look moves from the focus node to the chosen destination.
				focusSprite.setPressed(false);
				selectedSprite.setPressed(true);
			break;

			case STATE_EXECUTING:
			{
				ScriptInterpreter interp = ScriptInterpreter.instance();
				// Counts one turn: register 0 goes down by one and register 3 up by one. For
				// example, 6 becomes 5, which gets a warning notice because 5 <= 5; 7 becomes 6,
				// which gets an info notice.
				int remaining = interp.getRegister(0);
				started = true;
				remaining--;
				interp.setRegister(0, remaining);
				interp.setRegister(3, interp.getRegister(3) + 1);

				int left = interp.getRegister(0);
				TextBuilder text = new TextBuilder();
				text.formatIntTo(text, GameCanvas.getText(3384), left);

				NoticeBox notice;
				if (left <= 5) {
					notice = NoticeBox.warningNotice(text);
				} else {
					notice = NoticeBox.infoNotice(text);
				}

				// The state becomes SUBSCRIPT_INVOKE before the notice is pushed, so the next
				// update in this screen goes to that step.
				enterState(STATE_SUBSCRIPT_INVOKE);
				notice.autoCloseTick = 20;
				push(notice);
			}
			break;

			case STATE_POPUPMSG:
				// Releases any earlier banner before the new one replaces it.
				if (popup != null) {
					popup.release();
				}

				popup = null;
				popup = new OutcomeBanner(1);

				// registerIfNew keeps the banner from being added twice to the active widgets.
				Widget.activeWidgets.registerIfNew(popup);
			break;
		}

		return true;
	}

	/**
	 * Sets the clamp range for the view centre. With viewWidth 240 and mapPixelWidth 640, minX is
	 * 120 and rangeX is 400, so centres run from 120 to 520 and the view stays inside the map.
	 */
	private static final void centerCamera(WorldMapCamera camera) {
		camera.minX = (short) (MapRenderer.state.viewWidth / 2);
		camera.minY = (short) (MapRenderer.state.viewHeight / 2);

		camera.rangeX = (short) (MapRenderer.state.mapPixelWidth - MapRenderer.state.viewWidth);
		camera.rangeY = (short) (MapRenderer.state.mapPixelHeight - MapRenderer.state.viewHeight);
	}

	/**
	 * Clamps the wanted centre into the camera range, then turns it into an offset from the
	 * current view centre. Example: minX 120, rangeX 400, x 600 clamps to 520; with scrollX 100,
	 * targetX becomes 520 - (100 + 120) = 300. update then applies this offset gradually.
	 */
	private static final void clampCamera(WorldMapCamera camera, final int x, final int y) {
		camera.targetX = x;
		camera.targetY = y;

		if (camera.minX > camera.targetX) {
			camera.targetX = camera.minX;
		}

		if (camera.minX + camera.rangeX < camera.targetX) {
			camera.targetX = camera.minX + camera.rangeX;
		}

		if (camera.minY > camera.targetY) {
			camera.targetY = camera.minY;
		}

		if (camera.minY + camera.rangeY < camera.targetY) {
			camera.targetY = camera.minY + camera.rangeY;
		}

		// Made relative to the view centre
		camera.targetX -= (MapRenderer.state.scrollX + MapRenderer.state.viewWidth/2);
		camera.targetY -= (MapRenderer.state.scrollY + MapRenderer.state.viewHeight/2);
	}

	/** Scrolls to the given position at once. */
	private void scrollCamera(WorldMapCamera camera, int x, int y) {
		clampCamera(camera, x, y);
		MapRenderer.instance.scroll(camera.targetX, camera.targetY);
		// The scroll was applied in full, so the pending amount is zeroed; otherwise update
		// would scroll a second time.
		camera.targetX = 0;
		camera.targetY = 0;
	}

	/**
	 * Resets all screen state for a new visit. The state is set to IDLE, so the first update
	 * enters ENTRANCE.
	 */
	final void onEnter() {
		// Any sprite left from an earlier entry is released before a new one is made, so only one
		// shared mapSprite exists at a time.
		depth = 3;

		if (mapSprite != null) {
			mapSprite.release();
		}
		mapSprite = null;

		mapSprite = new AnimatedSprite();
		mapSprite.setTile(5903, true);

		frameBounds = new Box();
		enter();

		cursorWidget = new Box();
		cursorWidget.setBounds(0, 3, 1, 22);

		infoPanel = new Box();

		// Register 1 holds the chapter; later, ENTRANCE uses it to index areaTable.
		chapter = ScriptInterpreter.instance().getRegister(1);

		camera = new WorldMapCamera();

		// Stays null until script command 132 or 135 creates the focus node; ENTRANCE, paint and
		// moveSelection need it.
		focusSprite = null;

		if (popup != null) {
			popup.release();
		}

		popup = null;

		targetSprite = null;

		// Disposes the nodes of the previous list before a new list is made.
		if (sprites != null) {
			sprites.disposeAll();
		}
		sprites = null;
		sprites = new VectorList();
		sprites.kind = 1;

		state = STATE_IDLE;

		// Stores the script id minus 9200; for example, script 9205 gives 5.
		GameSession.saveHeader.flags = ScriptInterpreter.instance().scriptId - 9200;
	}

	final void onResume() {
	}

	/**
	 * Drops the screen's references and releases the shared sprite. After this, onEnter must run
	 * again before update or paint, because camera, sprites and the boxes are null.
	 */
	final void onPause() {
		Gamestate.removeFinished();
		clearStaleTarget();

		if (popup != null) {
			popup.release();
		}
		popup = null;

		sprites = null;

		camera = null;
		infoPanel = null;
		cursorWidget = null;
		frameBounds = null;

		if (mapSprite != null) {
			mapSprite.release();
		}
		mapSprite = null;
	}

	final void loadMap(int virtualKey) {
		super.loadMap(virtualKey);

		// Recomputes the camera range from the newly loaded map's size; camera must already exist,
		// as it does after onEnter.
		centerCamera(camera);
	}

	/** Handles one key press. */
	final void onAction(int key) {
		// Keys are ignored while a dialog runs or the script is suspended.
		if (DialogBox.instance().isRunning() || ScriptInterpreter.instance().suspended) {
			return;
		}

		switch (this.state) {
			case STATE_FOCUSING:
				switch (key) {
					// Left and right cycle through the four menu entries with wrap-around: left
					// from 0 gives 3, and right from 3 gives 0.
					case -3:	// left
						menuIndex--;
						if (menuIndex < 0) {
							menuIndex = 3;
						}
					return;

					case -4:	// right
						menuIndex++;
						if (menuIndex > 3) {
							menuIndex = 0;
						}
					return;

					case -5:	// select
						switch (menuIndex) {
							// Entry 0 starts choosing a destination. It is refused with message
							// 282 after a turn is taken, or with message 283 when no node besides
							// the focus exists.
							case 0:
								if (started) {
									pushNotice(TextAndConstants.loadString(282));
									return;
								}

								if (sprites.size() <= 1) {
									pushNotice(TextAndConstants.loadString(283));
									return;
								}

								enterState(STATE_DEPARTURE);
							return;

							// Entry 1 suspends the interpreter and seeks it to the end of the
							// current method. When that seek succeeds, it moves on to the next
							// block.
							case 1:
								if (started) {
									pushNotice(TextAndConstants.loadString(282));
									return;
								}

								ScriptInterpreter interp;
								(interp=ScriptInterpreter.instance()).suspended = true;

								if (interp.currentMethod.seek(interp.currentMethod.info.endOffset)) {
									interp.seekNextBlock();
								}
							return;

							case 2:
							{
								CharacterMenu itemScreen;

								(itemScreen = new CharacterMenu()).restoreSelection(null);
								PartyRoster.instance().resetCursor();
								push(itemScreen);
							}
							return;
							
							// Entry 3 spends a turn. With no destination selected,
							// SUBSCRIPT_INVOKE returns to ENTRANCE without starting a script.
							case 3:
								enterState(STATE_EXECUTING);
							break;
						}
					return;

					default:
				}
			return;

			case STATE_DEPARTURE:
				// Changes the selected location
				switch (key) {
					// Cancel clears the selection; setSelected(null) aims the camera back at the
					// focus node.
					case -7:
						setSelected(null);
						enterState(STATE_FOCUSING);
					return;

					case -5:
						// Confirm does nothing until a destination is selected.
						if (selectedSprite == null) {
							return;
						}

						enterState(STATE_MOVE);
					break;

					case -4:	// right
						moveSelection(1, 0);
					return;

					case -3:	// left
						moveSelection(-1, 0);
					return;

					case -2:	// down
						moveSelection(0, 1);
					return;

					case -1:	// up
						moveSelection(0, -1);
					return;
				}
			return;

			case STATE_POPUPMSG:
				// Any key asks the banner to close. Once it reports finished, the next update
				// resets the game to the title.
				popup.dismissRequested = true;

				if (popup.isFinished()) {
					enterState(STATE_POPUPMSG_APPEARING);
				}
			break;
		}
	}

	final boolean update() {
		// When widgets or the script are not done, it returns allDone as is and skips the state
		// machine.
		if (!updateWidgetsAndScript()) {
			return allDone;
		}

		if (State.isCurrent(this) == false) {
			return false;
		}

		// Applies the remaining camera movement a little at a time.
		WorldMapCamera camera;
		// Pending camera offset from clampCamera. Each frame scrolls by the halved remainder, then
		// subtracts the renderer's reported deltaX and deltaY rather than the requested amount.
		// This keeps the remainder right when the renderer moves less than asked.
		if ( (camera = this.camera).targetX != 0 || camera.targetY != 0) {
			MapRenderer.instance.scroll(SeededRandomUtil.halve(camera.targetX), SeededRandomUtil.halve(camera.targetY));

			camera.targetX -= MapRenderer.state.deltaX;
			camera.targetY -= MapRenderer.state.deltaY;
		}

		if (ScriptInterpreter.instance().suspended) {
			return true;
		}

		switch (this.state) {
			case STATE_IDLE:
				enterState(STATE_ENTRANCE);
			break;

			case STATE_ENTRANCE:
				if (!Widget.hasWidgets()) {
					enterState(STATE_EXPANDING);
				}
			break;

			case STATE_EXPANDING:
				// EXPANDING lasts 11 ticks. paint uses the same tickCount to fade the location
				// name in.
				if (tickCount > 10) {
					enterState(STATE_FOCUSING);
				}
			break;

			case STATE_FOCUSING:
				// Reached when started was set outside this screen's flow, for example by the shop
				// in runAction, once this screen is current again.
				if (started && !ScriptInterpreter.instance().suspended && State.isCurrent(this)) {
					enterState(STATE_EXECUTING);
				}
			break;

			case STATE_MOVE:
				if (tickCount > 3) {
					enterState(STATE_EXECUTING);
				}
			break;

			case STATE_EXECUTING:
				if (tickCount > 30) {
					enterState(STATE_SUBSCRIPT_INVOKE);
				}
			break;

			case STATE_POPUPMSG_APPEARING:
				// Returns false because the session has left this screen.
				GameSession.instance.resetToTitle();
			return false;

			case STATE_SUBSCRIPT_INVOKE:
				if (selectedSprite != null) {
					short eventId = selectedSprite.width;
					
					// Scripts 9201 to 9299 are location scripts (9200 plus a location id) and do
					// not mark the destination visited; any other id marks it first. For example,
					// width 9205 skips markVisited, and width 3000 calls it.
					if (9201 > eventId || eventId > 9299) {
						markVisited(selectedSprite.id);
					}
					ScriptInterpreter.instance().setRegister(11, 9200 + selectedSprite.id);
					ScriptInterpreter.instance().startScript(eventId, selectedSprite.height);

					// Returns false because the started script now drives the game.
					return false;
				}

				enterState(STATE_ENTRANCE);
			break;
		}

		if (State.isCurrent(this) == false) {
			return false;
		}

		return true;
	}

	private static final void drawLocationName(WorldMapNode node) {
		// Column 0 of the location row is the name; it is drawn centred at the top of the screen.
		TextBuilder name = RecordTable.toText(GameDataTables.locationTable[node.id][0]);

		FramePainter.INSTANCE.drawTextBox(GameCanvas.screenWidth/2, 2, -1, name, 1);
	}

	final void paint() {
		// Draws in this order: map, stage node, route line, other nodes, state overlay, info
		// panel, and a closing dialog.
		MapRenderer.instance.drawFrame(0, 0, UiRenderer.screenWidth, UiRenderer.screenHeight);

		if (targetSprite != null) {
			targetSprite.draw();
		}

		// Draws a line from the current location to the selected one.
		if (selectedSprite != null) {
			int fromX = MapRenderer.toScreenX(focusSprite.tileX);
			int fromY = MapRenderer.toScreenY(focusSprite.tileY);

			int toX = MapRenderer.toScreenX(selectedSprite.tileX);
			int toY = MapRenderer.toScreenY(selectedSprite.tileY);

			// Each line is drawn three times in the outer colour with a 1-pixel offset, then once
			// in the inner colour, giving a 3-pixel outline. The colour pair is chosen by the
			// selected sprite's type (0 or 1).
			UiRenderer.setDrawColor(palette[selectedSprite.type][PALETTE_OFF]);
			UiRenderer.drawLine(GameCanvas.graphics, fromX-1, fromY, toX-1, toY);
			UiRenderer.drawLine(GameCanvas.graphics, fromX, fromY+1, toX, toY+1);
			UiRenderer.drawLine(GameCanvas.graphics, fromX, fromY-1, toX, toY-1);
			UiRenderer.setDrawColor(palette[selectedSprite.type][PALETTE_ON]);
			UiRenderer.drawLine(GameCanvas.graphics, fromX, fromY, toX, toY);
		}

		for (int m = 0; m < sprites.size(); m++) {
			WorldMapNode node = (WorldMapNode) sprites.get(m);
			// While the script is suspended, the pressed flag is cleared just for drawing and then
			// restored, so the saved flag is unchanged.
			boolean isPressed = node.pressed && ScriptInterpreter.instance().suspended;
			if (isPressed) {
				node.pressed = false;
			}

			if (node != targetSprite) {
				node.draw();
			}

			if (isPressed) {
				node.pressed = true;
			}
		}

		switch (state) {
			case STATE_EXPANDING:
			{
				BlendState previousFade;
				// The fade runs from 0 to 100 percent over ticks 0 to 10; tick 5 gives 50.
				int p = (tickCount * 100)/10;
				// The previous blend state is restored right after, so only the name fades.
				previousFade = SpriteCanvas.setState(1, p);

				drawLocationName(focusSprite);

				SpriteCanvas.applyState(previousFade);
			}
			break;

			case STATE_FOCUSING:
				drawLocationName(focusSprite);

				setMenuSoftKeys();
			break;

			case STATE_DEPARTURE:
				UiRenderer.setSoftKeys(GameCanvas.getText(3412), null);

				FramePainter.INSTANCE.paintBevelOf(cursorWidget);

				UiRenderer.setDrawColor(0x00ffff00);
				drawLocationName(selectedSprite);
			break;

			case STATE_MOVE:
				FramePainter.INSTANCE.paintBevelOf(cursorWidget);

				TextRenderer.resetColor(0x00C2BAAD);
				drawLocationName(selectedSprite);
			break;

			case STATE_POPUPMSG:
				popup.draw();
			break;
		}

		// Info panel at the bottom
		int panelX = GameCanvas.centerX - WIDGET_SIDE_WIDTH;
		// The panel fills the screen below the map view. For example, with screenHeight 320 and
		// viewHeight 240, panelY is 240 and panelHeight is 80.
		int panelY = 0 + MapRenderer.state.viewHeight;
		int panelHeight = GameCanvas.screenHeight - panelY;
		int panelCenterX = panelX + WIDGET_SIDE_WIDTH;

		// The blend state saved here is restored after the panel is drawn.
		BlendState panelState = SpriteCanvas.getState();

		UiRenderer.setDrawColor(SeededRandomUtil.packRgbAlt(14, 54, 97));
		UiRenderer.drawLine(GameCanvas.graphics, 0, panelY, GameCanvas.screenWidth - 1, panelY);
		UiRenderer.drawLine(GameCanvas.graphics, panelX, panelY + 19, panelX + 240 - 1, panelY + 19);
		UiRenderer.fillGradient(panelX, panelY + 1, 240, 18, SeededRandomUtil.packRgbAlt(0, 0, 0), SeededRandomUtil.packRgbAlt(0, 31, 69), 1);
		UiRenderer.setDrawColor(SeededRandomUtil.packRgbAlt(0, 0, 0));
		UiRenderer.fillScreenRect(panelX, panelY + 20, 240, panelHeight - 20);
		UiRenderer.setDrawColor(SeededRandomUtil.packRgbAlt(0, 31, 69));
		UiRenderer.drawLine(GameCanvas.graphics, panelX, panelY + panelHeight - 2, panelX + 240 - 1, panelY + panelHeight - 2);

		if (state == STATE_EXPANDING) {
			int p = (tickCount * 100)/10;
			SpriteCanvas.setState(1, p);

		} else if (state == STATE_FOCUSING) {
			// Frames 8 to 11 give the bounds of the four menu entries, and the cursor (frame 3) is
			// placed above the chosen one. For entry 3, the cursor is drawn at two offsets, and
			// the left copy is drawn again clipped to a 16 by 13 box; the clip is then reset to
			// the full screen.
			mapSprite.applyFrameBounds(frameBounds, 8+menuIndex);
			if (menuIndex < 3) {
				mapSprite.drawAt(3, panelCenterX + frameBounds.x+frameBounds.width/2+1, panelY + frameBounds.y);
			} else {
				mapSprite.drawAt(3, panelCenterX + frameBounds.x+frameBounds.width/2-12, panelY + frameBounds.y);
				mapSprite.drawAt(3, panelCenterX + frameBounds.x+frameBounds.width/2+14, panelY + frameBounds.y);

				UiRenderer.setClipRect(GameCanvas.graphics, panelCenterX + frameBounds.x+frameBounds.width/2-12 -4, panelY + frameBounds.y, 16, 13);

				mapSprite.drawAt(3, panelCenterX + frameBounds.x+frameBounds.width/2-12, panelY + frameBounds.y);

				UiRenderer.setClipRect(GameCanvas.graphics, 0, 0, UiRenderer.screenWidth, UiRenderer.screenHeight);
			}
		} else {
			SpriteCanvas.setState(1, 50);
		}

		// Draws panel frames 4 through 11 at the panel centre.
		int frame = 4;
		while (frame <= 11) {
			mapSprite.drawAt(frame++, panelCenterX, panelY);
		}

		// Frames 5, 6 and 7 give the places for register 2, register 3, and the score built from
		// registers 0 and 5.
		mapSprite.applyFrameBounds(frameBounds, 5);
		UiRenderer.drawNumber(ScriptInterpreter.instance().getRegister(2), panelCenterX + frameBounds.x - 15, panelY + frameBounds.y + frameBounds.height - 11, 1);

		mapSprite.applyFrameBounds(frameBounds, 6);
		UiRenderer.drawNumber(ScriptInterpreter.instance().getRegister(3), panelCenterX + frameBounds.x - 1, panelY + frameBounds.y + frameBounds.height - 11, 1);

		mapSprite.applyFrameBounds(frameBounds, 7);
		UiRenderer.drawScore(ScriptInterpreter.instance().getRegister(0), ScriptInterpreter.instance().getRegister(5), panelCenterX + frameBounds.x, panelY + frameBounds.y + frameBounds.height - 11, 1);

		SpriteCanvas.applyState(panelState);
		// Resets the blend state so later drawing is not faded.
		SpriteCanvas.setState(0, 0);

		if (DialogBox.instance().isClosing()) {
			DialogBox.instance().draw();
		}
	}

	final void redraw() {
		UiRenderer.setDrawColor(0);
		// Clears the whole screen to black before a full repaint.
		UiRenderer.fillScreenRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		paint();
	}

	final void tick() {
		// The whole tick is frozen while a dialog runs.
		if (DialogBox.instance().isRunning()) {
			return;
		}

		super.tick();
		ObjectManager.instance.cleanup();

		for (ObjectCursor cursor = VectorList.iterator(sprites); cursor.hasNext(); ) {
			WorldMapNode node = (WorldMapNode) cursor.next();

			if (node.active) {
				// The shared sprite advances once per active node; two active nodes make its
				// animation run twice per tick.
				mapSprite.nextFrame();
			}
		}
	}

	/**
	 * Sprite references are saved by location id. readState must read the fields in
	 * exactly this order.
	 */
	final boolean writeState(final ByteWriter serial) {
		super.writeState(serial);

		serial.writeInt(state);

		serial.writeInt(camera.targetX);
		serial.writeInt(camera.targetY);
		serial.writeInt(camera.savedX);
		serial.writeInt(camera.savedY);

		serial.writeInt(chapter);

		// writeBoolean's result is used as the condition, so the id follows only when the flag is
		// true; readState mirrors this.
		if (serial.writeBoolean(focusSprite != null)) {
			serial.writeInt(focusSprite.id);
		}

		if (serial.writeBoolean(selectedSprite != null)) {
			serial.writeInt(selectedSprite.id);
		}

		if (serial.writeBoolean(targetSprite != null)) {
			serial.writeInt(targetSprite.id);
		}
		serial.writeBoolean(started);

		// Each node is written as three booleans, five ints and two shorts, in the same order
		// readState reads them.
		int itemCount = sprites.size();
		serial.writeInt(itemCount);
		for (int i = 0; i < itemCount; i++) {
			WorldMapNode node = (WorldMapNode) sprites.get(i);

			serial.writeBoolean(node.active);
			serial.writeBoolean(node.pressed);
			serial.writeBoolean(node.highlighted);
			serial.writeInt(node.tileX);
			serial.writeInt(node.tileY);
			serial.writeInt(node.flags);
			serial.writeInt(node.type);

			serial.writeInt(node.id);
			serial.writeShort(node.width);
			serial.writeShort(node.height);
		}
		serial.writeInt(menuIndex);
		cursorWidget.write(serial);
		infoPanel.write(serial);

		return true;
	}

	final boolean readState(final ByteReader serial) {
		super.readState(serial);

		// Node references are rebuilt by matching saved ids against the recreated nodes; when ids
		// repeat, the last matching node wins.
		focusSprite = null;
		selectedSprite = null;
		clearStaleTarget();
		// the list is rebuilt below: a target not saved is none
		targetSprite = null;

		state = serial.readInt();

		camera.targetX = (serial.readInt());
		camera.targetY = (serial.readInt());
		camera.savedX = (serial.readInt());
		camera.savedY = (serial.readInt());
		// The camera range is not saved, so it is recomputed from the map that is loaded.
		WorldMapScreen.centerCamera(camera);

		chapter = (serial.readInt());

		int focusId = -1;
		if (serial.readBoolean()) {
			focusId = serial.readInt();
		}

		int selectedId = -1;
		if (serial.readBoolean()) {
			selectedId = serial.readInt();
		}

		int targetId = -1;
		if (serial.readBoolean()) {
			targetId = serial.readInt();
		}


		started = serial.readBoolean();

		// Empties the list without disposing, then refills it with new nodes.
		sprites.clearAll();

		int itemCount = serial.readInt();
		for (int i = 0; i < itemCount; i++) {
			WorldMapNode node = new WorldMapNode();
			WorldMapNode.reset();

			node.active = (serial.readBoolean());
			node.pressed = (serial.readBoolean());
			node.highlighted = (serial.readBoolean());

			node.tileX = (serial.readInt());
			node.tileY = (serial.readInt());
			node.flags = (serial.readInt());
			node.type = (serial.readInt());
			node.id = (serial.readInt());

			node.width = (serial.readShort());
			node.height = (serial.readShort());

			sprites.add(node);

			if (node.id == focusId) {
				focusSprite = node;
			}

			if (node.id == selectedId) {
				selectedSprite = node;
			}

			if (node.id == targetId) {
				targetSprite = node;
			}
		}
		menuIndex = serial.readInt();
		cursorWidget.read(serial);
		infoPanel.read(serial);

		// Reruns the saved state's entry action. For example, a saved ENTRANCE searches for the
		// stage node again and rechecks register 0.
		enterState(state);
		return true;
	}

	final boolean processExtendedCommand(int frameId) {
		// Handles script frames 132 to 137. It returns true when the frame is consumed and false
		// after 136 starts another script; all other frames go to the superclass.
		switch (frameId) {
			case 132:
			{
				// Frame 132 sets a focus node with no event, shown pressed, and jumps the camera
				// to it at once.
				int targetStage = ScriptInterpreter.instance().readInt();
				focusSprite = createSprite(targetStage, (short)0, (short) 0);
				focusSprite.pressed = true;

				scrollCamera(camera, focusSprite.tileX, focusSprite.tileY);

				sprites.add(focusSprite);
			}
			return true;

			case 133:
			{
				int targetStage = ScriptInterpreter.instance().readInt();

				// Frames 133 and 134 add a node whose event script and entry come from the next
				// two unsigned shorts. Type 0 nodes use palette row 0 and type 1 nodes use row 1.
				WorldMapNode node = createSprite(targetStage,
					(short)ScriptInterpreter.instance().currentMethod.readUnsignedShort(),
					(short)ScriptInterpreter.instance().currentMethod.readUnsignedShort());
				node.type = 0;
				sprites.add(node);
			}
			return true;

			case 134:
			{
				int targetStage = ScriptInterpreter.instance().readInt();

				WorldMapNode node = createSprite(targetStage,
					(short)ScriptInterpreter.instance().currentMethod.readUnsignedShort(),
					(short)ScriptInterpreter.instance().currentMethod.readUnsignedShort());
				node.type = 1;
				sprites.add(node);
			}
			return true;
			
			case 135:
			{	
				// Frame 135 builds the map for one location from its row in table 29109: the focus
				// node, then its shown neighbours.
				int chapterId = ScriptInterpreter.instance().readInt();
				int targetStage = ScriptInterpreter.instance().readInt();

				Region area = findArea(targetStage);
				area.forced = true;

				RecordTable table = new RecordTable();
				table.load(29109);
				int recordId = findRow(table, chapterId, targetStage);

				focusSprite = createSprite(targetStage, (short)0, (short) 0);
				focusSprite.pressed = true;

				// A cleared area never shows as active.
				if (area.cleared) {
					area.active = false;
				}

				if (area.active) {
					focusSprite.type = 1;
				}

		 		scrollCamera(camera, focusSprite.tileX, focusSprite.tileY);

				sprites.add(focusSprite);

				// Adds the connected locations, three cells each: location, prerequisite, event.
				int fieldIdx = 4;

				while (fieldIdx < table.columnCount
					&& table.hasCell(recordId, fieldIdx)
				) {
					int neighbourId = table.getValue(recordId, fieldIdx);
					int prerequisiteId;
					Region prerequisite = null;
					WorldMapNode nodeNeighbor;

					fieldIdx++;
					// A prerequisite of -1 means the neighbour has none.
					if ((prerequisiteId = table.getValue(recordId, fieldIdx)) != -1) {
						prerequisite = findArea(prerequisiteId);
					}
					fieldIdx++;

					int moveScript = table.getValue(recordId, fieldIdx);
					fieldIdx++;

					Region neighbourArea = findArea(neighbourId);

					// A location whose prerequisite is not cleared is not shown.
					if (prerequisite != null && !prerequisite.cleared) {
						// fieldIdx has already moved past this triple, so the skip goes on to the
						// next neighbour.
						continue;
					}

					nodeNeighbor = createSprite(neighbourId, (short) moveScript, (short) 0);

					if (neighbourArea.active) {
						nodeNeighbor.type = 1;
					}

					// For a forced area or a move script of -1, the node runs the location script
					// instead. For example, neighbour 7 gets width 9207, which SUBSCRIPT_INVOKE
					// does not mark visited.
					if (neighbourArea.forced || nodeNeighbor.width == -1) {
						nodeNeighbor.width = (short) (9200 + neighbourArea.id);
					}
					sprites.add(nodeNeighbor);
				}
			}
			return true;

			case 136:
				{
					int chapterId = ScriptInterpreter.instance().readInt();
					int targetStage = ScriptInterpreter.instance().readInt();

					RecordTable table = new RecordTable();
					table.load(29109);
					int recordId = findRow(table, chapterId, targetStage);

					ScriptInterpreter.instance().setRegister(11, targetStage + 9200);

					Region area = findArea(targetStage);
					// On the first arrival, the area is marked cleared and its column 3
					// first-visit script runs. Otherwise, script 9010 runs with the stage id as
					// its one parameter.
					if (!area.cleared) {
						area.cleared = true;
						area.active = false;

						int firstVisitScript = table.getUnsignedValue(recordId, 3);
						new StringBuffer("스크립트 오류! ")
							.append(firstVisitScript)
							.append(" row ")
							.append(recordId)
							.append(", col ").append(3)
							.toString();

						ScriptInterpreter.instance().startScript((short) firstVisitScript, 0);

					// stage already cleared
					} else {
						int[] params = new int[1];
						params[0] = targetStage;

						ScriptInterpreter.instance().startScriptRun((short) 9010, 0, 1, params, params.length);
					}

				// Returns false because a new script has been started.
				return false;
				}

			case 137:
				markVisited(ScriptInterpreter.instance().readInt());
			return true;

			default:
			break;
		}

		return super.processExtendedCommand(frameId);
	}


	final boolean runAction(byte command) {
		switch (command) {
			// Command 3 adds stock for the item read from the script and skips 8 further bytes.
			// Command 4 skips 10 bytes and opens the shop titled with the focus location's name.
			// Setting started lets FOCUSING move to EXECUTING after the shop closes.
			case 3:
				ShopState.addStock(ScriptInterpreter.instance().readInt());
				// The command's operand bytes are skipped after reading the item type.
				ScriptInterpreter.instance().advance(8);
			return true;

			case 4:
				ScriptInterpreter.instance().advance(10);
				ShopState.setTitle(RecordTable.toText(GameDataTables.locationTable[focusSprite.id][0]));

				push(new ShopScreen());
				started = true;
			return false;

			default:
			return false;
		}
	}

	/**
	 * Scans rows until column 0 equals chapter and column 1 equals targetStage; there is no upper
	 * bound, so a pair absent from the table runs past the last row.
	 */
	private static final int findRow(RecordTable table, int chapter, int targetStage) {
		// Returns the index of the first row that matches both columns.
		int recordId = 0;
		for (;; recordId++) {
			int rowChapter = table.getUnsignedValue(recordId, 0);
			int rowLocation = table.getUnsignedValue(recordId, 1);

			if (chapter == rowChapter) {
				if (targetStage == rowLocation) {
					break;
				}
			}
		}
		return recordId;
	}

	private final void markVisited(int targetStage) {
		// Marks the area done: cleared, and no longer active.
		Region area = findArea(targetStage);

		area.cleared = true;
		area.active = false;
	}

	private static final Region findArea(int targetStage) {
		Region area = null;

		// Linear search by id. When no region matches, the loop ends holding the last region
		// visited, or null for an empty list, and that value is returned.
		for (ObjectCursor cursor = VectorList.iterator(GameSession.sharedLists.areas); cursor.hasNext();) {
			area = (Region) cursor.next();
			if (area.id == targetStage) {
				break;
			}

		}

		new StringBuffer("지역 정보 못찾음. 챕터 ")
				.append(ScriptInterpreter.instance().getRegister(1))
				.append(" 월드 ").append(targetStage)
				.toString();

		return area;
	}

	private final void setSelected(WorldMapNode node) {
		// The previous destination loses its active look before the new one gains it. The camera
		// gets only a pending target here; update eases it into place.
		if (selectedSprite != null) {
			selectedSprite.setActive(false);
		}
		selectedSprite = node;

		if (selectedSprite == null) {
			clampCamera(camera, focusSprite.tileX, focusSprite.tileY);
			return;
		}

		selectedSprite.setActive(true);
		clampCamera(camera, selectedSprite.tileX, selectedSprite.tileY);
	}


	/**
	 * Builds a node but does not add it to sprites; callers add it if it should be listed. Cells
	 * are 16 pixels wide and the node sits at the cell centre: column 3, row 2 gives 56, 40, and a
	 * halfTileShift of 1 moves it to 64, 48.
	 */
	private static final WorldMapNode createSprite(int locationId, short eventScript, short eventEntry) {
		WorldMapNode node = new WorldMapNode();

		int column;
		int row;
		int halfTileShift;

		column		= Integer.parseInt(GameDataTables.locationTable[locationId][1]);
		row		= Integer.parseInt(GameDataTables.locationTable[locationId][2]);
	
		halfTileShift	= Integer.parseInt(GameDataTables.locationTable[locationId][3]);
	
		node.id = locationId;
		node.tileX = column << 4;
		node.tileY = row << 4;

		node.tileX += 8;
		node.tileY += 8;
		

		WorldMapNode.reset();

		node.highlighted = false;
		node.setPressed(false);

		if (halfTileShift == 1) {
			node.tileX += 8;
			node.tileY += 8;
		}

		node.width = eventScript;
		node.height = eventEntry;

		return node;
	}

	/**
	 * Picks the nearest node strictly ahead along one axis from the current selection, or from the
	 * focus node when nothing is selected. Offset across the axis is ignored. Example: moving left
	 * (dirX -1) from x 100, nodes at x 60 and 120 give distances 40 and -20, so the node at 60
	 * wins. A tie keeps the earlier node, and with no candidate the selection stays as it was.
	 */
	private void moveSelection(int dirX, int dirY) {
		ObjectCursor cursor = VectorList.iterator(sprites);

		int bestValue = (100000);
		WorldMapNode target = null;
		WorldMapNode evaluated;
		WorldMapNode standardNode;

		if (selectedSprite != null) {
			standardNode = selectedSprite;

		} else {
			standardNode = focusSprite;
		}

		int distance;
		while (cursor.hasNext()) {
			if ((evaluated = (WorldMapNode) cursor.next()) == focusSprite) {
				continue;
			}

			if (dirX != 0) {
				distance = (evaluated.tileX - standardNode.tileX)/ dirX;

			} else {
				distance = (evaluated.tileY - standardNode.tileY)/ dirY;
			}

			if (distance > 0 && bestValue > distance) {
				bestValue = distance;
				target = evaluated;
			}
		}

		if (target != null) {
			setSelected(target);
		}
	}

}
