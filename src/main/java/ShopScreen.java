/**
 * A shop screen state with two menu levels. At level 0 the player picks one of four options: two
 * stock categories, an order list, or a restart request. Level 1 then offers a buy/sell pair (or
 * the orders), and an animated panel slides up to list rows. onInput only turns keys into flags
 * (selectPressed, cancelPressed, verticalPressed, horizontalPressed plus direction), and update
 * consumes those flags each tick, steps the state machine, and runs purchases, sales and order
 * exchanges. paint draws purely from the layout fields update leaves behind, and onEnter must load
 * sprite before reset runs, because reset centres on sprite.width.
 */
public final class ShopScreen extends State {
	/**
	 * Phase within the current menuLevel. At level 0: 0 idle, 1 bounce animation, 2 enter level 1,
	 * 3 start the return animation. At level 1: 0 buy/sell choice, 1 title rises, 2 panel slides
	 * up, 3 rows appear, 4 browsing, 5 panel slides down, 6 title drops.
	 */
	private int state;
	/**
	 * Counts title animation ticks; level 1 state 1 stops once it passes 2, and state 6 counts it
	 * back down to 0.
	 */
	private int titleStep;
	private int animFrame;
	/**
	 * Rows currently drawn in the panel; state 3 grows it by one per tick up to min(itemCount, 5).
	 */
	private int visibleRows;
	/**
	 * Horizontal pixel offset of the scrolling tooltip, advanced by drawContent on each paint.
	 */
	private int tooltipScroll;
	/**
	 * Set when the bounce reaches its peak; 0 sends the menu back to level 0 idle, and any other
	 * value moves it on to level 1.
	 */
	private int transitionCode;
	private int spareCounter;
	/**
	 * Title plate offset below boxY; the animations move it up and back, and reset starts it at 4.
	 */
	private int bounceY;
	private int buttonX;
	private int buttonY;
	private int panelX;
	private int panelY;
	private int panelWidth;
	private int panelHeight;
	private int listX;
	private int listY;
	private int spriteX;
	private int spriteY;
	private int boxWidth;
	private int boxHeight;
	private int boxX;
	private int boxY;
	/**
	 * Index into itemList of the highlighted entry.
	 */
	private int selectedIndex;
	/**
	 * Screen row of the highlight, 0 to 4; selectedIndex - cursorRow is the first row drawn.
	 */
	private int cursorRow;
	/**
	 * State before the last change; at the bounce peak it decides which title text is built.
	 */
	private int previousState;
	private int quantity;
	private int totalPrice;
	/**
	 * Choice in the dialog's second step: 0 commits the trade, 1 declines it.
	 */
	private int confirmChoice;
	/**
	 * Dialog step: 0 adjusts the quantity, 1 picks between commit and decline.
	 */
	private int confirmStep;
	/**
	 * Last arrow direction: 0 up, 1 down, 2 left, 3 right; reset sets it to -1.
	 */
	private int direction;
	private boolean verticalPressed;
	private boolean horizontalPressed;
	private boolean selectPressed;
	private boolean cancelPressed;
	/**
	 * True while the quantity dialog is open; onInput and update then handle only the dialog.
	 */
	private boolean confirming;
	/**
	 * Set by selecting an order; level 1 state 4 performs the exchange on a later tick and then
	 * clears it.
	 */
	private boolean pendingPurchase;
	private TextBuilder titleText;
	private TextBuilder messageText;
	private SpriteCanvas sprite;
	private VectorList itemList;
	private int itemCount;
	/**
	 * Whether itemList came from a stock or inventory query and may be released; the order list is
	 * not owned.
	 */
	private boolean ownsList;
	private ItemStack currentItem;
	/**
	 * Key digits shown before the two level 1 labels as "%d.%s"; drawContent reads only the first
	 * two entries.
	 */
	private byte[] optionKeyNumbers = {1, 3, 7, 9};
	private boolean ready;
	/**
	 * Labels for the four level 0 options; the selected one is appended to the title when level 1
	 * opens.
	 */
	private TextBuilder[] choiceLabels = new TextBuilder[4];
	private Rect bounds;
	/**
	 * 0 or 1. selections[0] keeps the level 0 option (0 to 3), and selections[1] keeps the level 1
	 * pair choice, with 0 meaning buy and 1 meaning sell in update.
	 */
	private int menuLevel;
	private int[] selections = new int[2];
	private AnimatedSprite iconSprite;
	/**
	 * Set by choosing the fourth level 0 option; onResume acts on it.
	 */
	private boolean restartPending = false;

	public ShopScreen() {
		// Centres a 186x212 rectangle on the view; the 204x214 box below is centred the same way,
		// and its top is clamped to 0. Example: viewCenterY 100 gives boxY = 100 - 107 = -7, which
		// is clamped to 0.
		bounds = new Rect();
		bounds.left = GameCanvas.centerX - 93;
		bounds.top = GameCanvas.viewCenterY - 106;
		bounds.right = bounds.left + 186;
		bounds.bottom = bounds.top + 212;
		boxWidth = 204;
		boxHeight = 214;
		boxX = (GameCanvas.screenWidth - boxWidth) / 2;
		boxY = GameCanvas.viewCenterY - boxHeight / 2;
		if (boxY < 0) {
			boxY = 0;
		}

		if (iconSprite != null) {
			iconSprite.release();
		}

		iconSprite = new AnimatedSprite();
		iconSprite.setTile(5904, true);
	}

	private void reset() {
		state = 0;
		previousState = state;
		titleStep = 0;
		animFrame = 0;
		visibleRows = 0;
		spareCounter = 0;
		bounceY = 4;
		// The bottom info bar starts 54 px above the box bottom. Example: boxY 0 puts listY at 160
		// and the money icon at buttonY 143.
		listX = boxX + 3;
		listY = boxY + boxHeight - 54;
		spriteX = boxX + (boxWidth - sprite.width) / 2;
		spriteY = boxY + 28;
		buttonX = boxX + 69;
		buttonY = listY - 17;
		panelX = listX;
		panelY = listY;
		// The panel starts with zero height at the bar and only grows during level 1 state 2.
		panelWidth = 176;
		panelHeight = 0;
		transitionCode = 0;
		tooltipScroll = 0;
		menuLevel = 0;
		selections[0] = 0;
		selections[1] = 0;
		selectedIndex = 0;
		cursorRow = 0;
		itemCount = 0;
		// Builds the level 0 title as the shop title followed by an extra text.
		titleText = TextBuilder.copyOf(ShopState.getTitle());
		titleText.appendText(GameCanvas.getText(3325));
		confirming = false;
		pendingPurchase = false;
		quantity = 0;
		totalPrice = 0;
		confirmChoice = 0;
		confirmStep = 0;
		direction = -1;
		verticalPressed = false;
		horizontalPressed = false;
		selectPressed = false;
		cancelPressed = false;
	}

	/**
	 * Drops any list left from before, loads the background sprite and the four option labels,
	 * then resets the layout. reset reads sprite.width, so it must come after the sprite is
	 * loaded.
	 */
	final void onEnter() {
		ready = false;
		titleText = null;
		if (this.itemList != null) {
			this.itemList.printDebug();
		}

		itemList = null;
		UiRenderer.createSprite(4009);
		sprite = UiRenderer.createSprite(11007);
		choiceLabels[0] = TextAndConstants.loadString(195);
		choiceLabels[1] = TextAndConstants.loadString(196);
		choiceLabels[2] = TextAndConstants.loadString(197);
		choiceLabels[3] = TextAndConstants.loadString(198);
		messageText = new TextBuilder();
		// Marks the list as owned, so the first loadItemsForMode may release whatever list it
		// replaces.
		ownsList = true;
		this.reset();
		if (PlayerCharacter.mainPanel == null) {
			PlayerCharacter.mainPanel = new AnimatedSprite();
			PlayerCharacter.mainPanel.setTile(11302, true);
		}
	}

	final void onPause() {
		// Only an owned list is released; an order list from ShopState.listOrders is just left
		// alone.
		if (ownsList) {
			if (this.itemList != null) {
				this.itemList.printDebug();
			}

			itemList = null;
		}

		messageText = null;
		titleText = null;
		choiceLabels[2] = null;
		choiceLabels[1] = null;
		choiceLabels[0] = null;
		sprite = null;
		// The shared mainPanel created in onEnter is released and cleared here together with
		// ShopState.
		if (PlayerCharacter.mainPanel != null) {
			PlayerCharacter.mainPanel.release();
		}

		PlayerCharacter.mainPanel = null;
		ShopState.release();
	}

	final void onResume() {
		// The restart chosen at level 0 takes effect only on the next resume: the session queue is
		// processed and flushed, and the menu returns to level 0.
		if (restartPending) {
			restartPending = false;
			GameSession.instance.processQueue();
			GameSession.needsFlush = false;
			reset();
		}
	}

	final void onAction(int actionCode) {
	}

	/**
	 * Records key presses as flags. The real work happens in update on the next tick, so a
	 * key never changes the layout in the middle of a draw.
	 */
	final void onInput(int key) {
		// No input while the menu animates
		if (state != 1 && state != 5) {
			// Keys 7 and 9 are ignored
			if (key == 55 || key == 57) {
				return;
			}

			// Handle numeric key mapping to menu actions
			int digit;
			boolean handled;

			// A digit key acts only while idle (state 0). Its limit per level is 4 options at
			// level 0 and 2 at level 1. An accepted digit stores the selection and feeds a select
			// key back in. Example: menuLevel 1 with digit 1 sets selections[1] = 1 (sell), then
			// handles -5.
			if ((digit = KeyInput.instance.getActionCode()) >= 0 && state == 0) {
				byte[] limits = new byte[]{4, 2, 2, 0};
				if (digit < limits[menuLevel]) {
					selections[menuLevel] = digit;
					KeyInput.instance.clearKey(-5);
					onInput(-5);
					handled = true;
				} else {
					handled = false;
				}
			} else {
				handled = false;
			}

			if (handled) {
				return;
			}

			// Level 0 idle is handled fully here: back pops the screen, select starts the bounce
			// (or flags a restart for option 3), and left/right only toggle between options 0 and
			// 1. Options 2 and 3 can only be reached with digits.
			switch (state) {
				case 0:
					if (menuLevel == 0) {
						switch (key) {
							case -7: // Back/Cancel
								this.pop();
								return;
							case -5: // Select key
								// Fourth option: flag a restart on resume
								if (menuLevel == 0 && selections[menuLevel] == 3) {
									System.out.println("~~~~~~@@~~~~~~~");
									restartPending = true;
									return;
								}

								// Trigger transition animation
								previousState = state;
								state = 1;
								selectedIndex = 0;
								cursorRow = 0;
								return;
							case -4: // Right cycle
								if (selections[menuLevel] == 0) {
									selections[menuLevel] = 1;
									return;
								}
								if (selections[menuLevel] == 1) {
									selections[menuLevel] = 0;
								}
								return;
							case -3: // Left cycle
								if (selections[menuLevel] == 0) {
									selections[menuLevel] = 1;
									return;
								}
								if (selections[menuLevel] == 1) {
									selections[menuLevel] = 0;
								}
								return;
							default:
								break;
						}
					}
					break;
				default:
					break;
			}

			// Handle purchase confirmation interface navigation
			if (confirming) {
				if (key == -3) { // Left
					direction = 2;
					horizontalPressed = true;
					return;
				}

				if (key == -4) { // Right
					direction = 3;
					horizontalPressed = true;
					return;
				}

				if (key == -1) { // Up
					direction = 0;
					verticalPressed = true;
					return;
				}

				if (key == -2) { // Down
					direction = 1;
					verticalPressed = true;
					return;
				}

				if (key == -5 || key == 49) { // Fire or key 1
					selectPressed = true;
					return;
				}

				if (key == -7 || key == 50) { // Soft key or key 2
					cancelPressed = true;
				}
				return;
			}

			// Outside the dialog, keys become flags. At level 1, left and right set no direction,
			// because update only toggles the pair choice for them.
			switch (menuLevel) {
				case 0:
					if (key == -5) {
						selectPressed = true;
						return;
					}
					if (key == -1) {
						direction = 0;
						verticalPressed = true;
						return;
					}
					if (key == -2) {
						direction = 1;
						verticalPressed = true;
						return;
					}
					if (key == -3) {
						direction = 2;
						horizontalPressed = true;
						return;
					}
					if (key == -4) {
						direction = 3;
						horizontalPressed = true;
						return;
					}
					if (key == -7) {
						cancelPressed = true;
						return;
					}
					break;
				case 1:
					if (key == -5) {
						selectPressed = true;
						return;
					}
					if (key != -3 && key != -4) {
						if (key == -1) {
							direction = 0;
							verticalPressed = true;
							return;
						}
						if (key == -2) {
							direction = 1;
							verticalPressed = true;
							return;
						}
						if (key == -7) {
							cancelPressed = true;
						}
						break;
					}
					horizontalPressed = true;
					return;
				default:
					break;
			}
		}
	}

	/**
	 * Replaces itemList with the stock for a category and returns its size. A list is released
	 * only while ownsList is true. The order list from case 2 is not owned, so it is never
	 * released here. Case 3 expects itemList to hold OrderSlot entries and selectedIndex to be a
	 * valid index.
	 */
	private int loadItemsForMode(int category) {
		switch (category) {
			case 0:
				if (ownsList) {
					if (itemList != null) {
						itemList.printDebug();
					}

					itemList = null;
				}

				ownsList = true;
				// menuLevel is 1 whenever this is called from update, so selections[1] picks the
				// shop's stock (0) or the player's own items (1).
				if (selections[menuLevel] == 0) {
					itemList = ShopState.instance.firstCategoryStock();
				} else {
					itemList = Inventory.instance.firstCategoryItems();
				}

				itemCount = itemList.size();
				break;
			case 1:
				if (ownsList) {
					if (itemList != null) {
						itemList.printDebug();
					}

					itemList = null;
				}

				ownsList = true;
				if (selections[menuLevel] == 0) {
					itemList = ShopState.instance.secondCategoryStock();
				} else {
					itemList = Inventory.instance.secondCategoryItems();
				}

				itemCount = itemList.size();
				break;
			case 2:
				if (ownsList) {
					if (itemList != null) {
						itemList.printDebug();
					}

					itemList = null;
				}

				itemList = ShopState.listOrders();
				ownsList = false;
				itemCount = itemList.size();
				break;
			case 3:
				// Leaves itemList and itemCount unchanged, so the return value is the current
				// count.
				pushNotice(TextBuilder.copyOf(((OrderSlot) itemList.get(selectedIndex)).description));
				break;
			default:
				break;
		}

		return itemCount;
	}

	final boolean canHandle(int key) {
		return true;
	}

	/**
	 * Consumes the input flags. With the dialog open it adjusts quantity and price, or commits or
	 * cancels the trade, and returns true. Otherwise it handles level 1 navigation and then
	 * advances the animation state for the current menuLevel, returning State.isCurrent(this). Any
	 * committed or declined trade returns false on that tick instead.
	 */
	final boolean update() {
		if (confirming) {
			if (horizontalPressed) {
				if (confirmStep == 0) {
					if (selections[menuLevel] == 0) {
						if (direction == 3) {
							// The new quantity comes from Inventory.getMaxAdd given the current
							// quantity and a step of +1 or -1, and the total is recomputed
							// straight after.
							quantity = Inventory.instance.getMaxAdd(currentItem, quantity, 1);
						} else if (direction == 2) {
							quantity = Inventory.instance.getMaxAdd(currentItem, quantity, -1);
						}

						totalPrice = currentItem.getPrice() * quantity;
					} else if (selections[menuLevel] == 1) {
						if (direction == 3) {
							quantity = Inventory.instance.getMaxRemove(currentItem, quantity, 1);
						} else if (direction == 2) {
							quantity = Inventory.instance.getMaxRemove(currentItem, quantity, -1);
						}

						// The selling price per unit is SeededRandomUtil.percentOf of the item
						// price and constant 14, multiplied by quantity.
						totalPrice = SeededRandomUtil.percentOf(currentItem.getPrice(), TextAndConstants.instance.getValue(14)) * quantity;
					}
				} else if (confirmStep == 1) {
					if (direction == 2) {
						confirmChoice = 0;
					} else if (direction == 3) {
						confirmChoice = 1;
					}
				}

				horizontalPressed = false;
			}

			if (verticalPressed) {
				if (confirmStep == 0) {
					if (direction == 1) {
						confirmStep = 1;
					}
				} else if (confirmStep == 1 && direction == 0) {
					confirmStep = 0;
				}

				verticalPressed = false;
			}

			if (selectPressed) {
				if (confirmStep == 0) {
					confirmStep = 1;
				} else if (confirmStep == 1) {
					if (confirmChoice == 0) {
						if (selections[menuLevel] == 0) {
							// Buying deducts the money first. If the inventory cannot take the
							// items, the same amount is added back so money is not lost. On
							// success the stock list is reloaded.
							if (quantity == 0 || !Inventory.instance.addMoneyChecked(-totalPrice)) {
								messageText.assignTextTo(messageText, GameCanvas.getText(3330));
							} else if (!Inventory.instance.addItem(currentItem.typeId, quantity)) {
								Inventory.instance.addMoneyChecked(totalPrice);
								messageText.assignTextTo(messageText, GameCanvas.getText(3329));
							} else {
								loadItemsForMode(selections[menuLevel - 1]);
								String purchaseMessage = currentItem.getName().text + quantity + "\u4e2a\n" + "\u8d2d\u4e70\u6210\u529f\uff01";
								messageText = new TextBuilder(purchaseMessage);
							}
						} else if (selections[menuLevel] == 1) {
							// The cursor is reset before reloading because selling can shrink or
							// empty the list, which would leave selectedIndex past the end.
							int categorySelection = selections[menuLevel - 1];
							selectedIndex = 0;
							cursorRow = 0;
							String sellMessage = currentItem.getName().text + quantity + "\u4e2a\n" + "\u51fa\u552e\u6210\u529f\uff01";
							messageText = new TextBuilder(sellMessage);
							// Selling adds the money, then removes the items. If the reload comes
							// back empty, state 5 starts collapsing the panel.
							Inventory.instance.addMoneyChecked(totalPrice);
							Inventory.instance.consumeItem(currentItem, quantity);
							loadItemsForMode(categorySelection);
							if (itemCount == 0) {
								state = 5;
							}

							// Keeps the drawn row count within the shorter list, so paint does not
							// read past the end.
							if (visibleRows > itemCount) {
								visibleRows = itemCount;
							}

							currentItem = null;
						}
					} else if (confirmChoice == 1) {
						messageText.assignTextTo(messageText, GameCanvas.getText(3332));
					}

					// Any commit or decline closes the dialog and shows messageText as a notice.
					confirmStep = 0;
					confirmChoice = 0;
					confirming = false;
					selectPressed = false;
					pushNotice(TextBuilder.copyOf(messageText));
					return false;
				}

				selectPressed = false;
			}

			if (cancelPressed) {
				// Cancel in the first step closes the dialog; in the second step it returns to the
				// quantity step.
				if (confirmStep == 0) {
					confirmStep = 0;
					confirmChoice = 0;
					confirming = false;
				} else if (confirmStep == 1) {
					confirmChoice = 0;
					confirmStep = 0;
				}

				cancelPressed = false;
			}

			return true;
		} else {
			if (menuLevel == 1) {
				if (verticalPressed) {
					if (direction == 0) {
						if (selectedIndex > 0) {
							// cursorRow is the row on screen, from 0 to 4, while selectedIndex is
							// the list index. The window scrolls only when the cursor is pinned at
							// the top or bottom row.
							if (cursorRow > 0) {
								--cursorRow;
							}

							--selectedIndex;
							tooltipScroll = 0;
						}
					} else if (direction == 1 && selectedIndex < itemCount - 1) {
						if (cursorRow < 4) {
							++cursorRow;
						}

						++selectedIndex;
						tooltipScroll = 0;
					}

					verticalPressed = false;
				}

				// Left or right only flips between the two level 1 options while idle; e.g. 1
				// becomes (1 + 1) % 2 = 0.
				if (horizontalPressed) {
					if (state == 0) {
						selections[menuLevel] = (selections[menuLevel] + 1) % 2;
					}

					horizontalPressed = false;
				}

				if (selectPressed) {
					if (state == 0) {
						selectedIndex = 0;
						cursorRow = 0;
						// The two stock categories load buy or sell lists. For orders (category 2)
						// only option 0 loads the list, and option 1 sets cancelPressed, which the
						// block below handles on this same tick and leaves level 1. The panel
						// opens only if the list is not empty.
						if (selections[menuLevel - 1] < 2) {
							if (loadItemsForMode(selections[menuLevel - 1]) > 0) {
								++state;
							} else {
								pushNotice(TextAndConstants.loadString(294));
							}
						} else if (selections[menuLevel] == 0) {
							if (loadItemsForMode(selections[menuLevel - 1]) > 0) {
								++state;
							} else {
								pushNotice(TextAndConstants.loadString(295));
							}
						} else {
							cancelPressed = true;
						}
					} else if (state == 4) {
						// Selecting an order only sets pendingPurchase and shows its description;
						// the exchange happens in state 4 on a later tick.
						if (selections[menuLevel - 1] >= 2) {
							selectPressed = false;
							pendingPurchase = true;
							loadItemsForMode(3);
							return false;
						}

						currentItem = (ItemStack) itemList.get(selectedIndex);
						if (selections[menuLevel] == 0) {
							// The dialog opens at a starting quantity from a request of 1 with
							// step 0.
							quantity = Inventory.instance.getMaxAdd(currentItem, 1, 0);
						} else {
							quantity = Inventory.instance.getMaxRemove(currentItem, 1, 0);
						}

						if (selections[menuLevel] == 0) {
							totalPrice = currentItem.getPrice() * quantity;
						} else if (selections[menuLevel] == 1) {
							totalPrice = SeededRandomUtil.percentOf(currentItem.getPrice(), TextAndConstants.instance.getValue(14)) * quantity;
						}

						// The dialog opens only if both quantity and price are non-zero; otherwise
						// the notice depends on whether money covers one unit's price.
						if (totalPrice != 0 && quantity != 0) {
							confirming = true;
						} else {
							confirming = false;
							if (Inventory.getMoney() < currentItem.getPrice()) {
								pushNotice(TextAndConstants.instance.getString(296));
							} else {
								pushNotice(TextAndConstants.instance.getString(297));
							}
						}
					}

					selectPressed = false;
				}

				if (cancelPressed) {
					// Cancel while browsing collapses the panel. Cancel while idle clears the
					// level 1 choice and replays the level 0 bounce through state 3.
					if (state == 4) {
						state = 5;
					} else if (state == 0) {
						selections[menuLevel] = 0;
						--menuLevel;
						state = 3;
					}

					cancelPressed = false;
				}
			}

			if (menuLevel == 0) {
				switch (state) {
					// The bounce lasts 14 ticks: seven ticks move the plate up 4 px, seven move it
					// back. Example: bounceY 4 reaches -24 at frame 7 and returns to 4 at frame
					// 14, while titleStep goes 0, 7, 0.
					case 1:
						if (animFrame < 7) {
							bounceY -= 4;
							++titleStep;
						} else {
							bounceY += 4;
							--titleStep;
						}

						++animFrame;
						// The title is rewritten at the peak of the bounce. Coming from idle it
						// becomes the shop title plus the chosen label, and transitionCode is set
						// non-zero. Coming from state 3 it gets the level 0 suffix, and
						// transitionCode is 0.
						if (animFrame == 7) {
							if (previousState == 0) {
								if (selections[menuLevel] == 2) {
									transitionCode = 34;
								} else {
									transitionCode = 35;
								}

								titleText.assignTextTo(titleText, "");
								titleText.appendBuilder(ShopState.getTitle());
								titleText.appendText(" ");
								titleText.appendBuilder(choiceLabels[selections[menuLevel]]);
								break;
							}

							if (previousState == 3) {
								transitionCode = 0;
								titleText.assignTextTo(titleText, "");
								titleText.appendBuilder(ShopState.getTitle());
								titleText.appendText(GameCanvas.getText(3333));
							}
							break;
						}

						// At the end of the bounce a non-zero transitionCode enters level 1
						// through state 2; 0 returns to level 0 idle.
						if (animFrame == 14) {
							animFrame = 0;
							previousState = state;
							if (transitionCode == 0) {
								state = 0;
							} else {
								state = 2;
							}
						}
						break;
					case 2:
						previousState = state;
						state = 0;
						menuLevel = 1;
						break;
					case 3:
						animFrame = 0;
						previousState = state;
						state = 1;
						break;
					default:
						break;
				}
			} else if (menuLevel == 1) {
				switch (state) {
					case 1:
						// The title climbs 9 px per tick until titleStep passes 2. Example: from
						// bounceY 4 and titleStep 0, three ticks give -23. State 6 undoes this
						// with the same step.
						bounceY -= 9;
						++titleStep;
						if (titleStep > 2) {
							++state;
						}
						break;
					case 2:
						// Frame f of 11 raises the panel by 136*f/11 and grows it to 118*f/11,
						// plus 8 before the last frame. Example: f = 5 gives a rise of 61 and a
						// height of 53 + 8 = 61.
						panelY = listY - 136 * animFrame / 11;
						panelHeight = 118 * animFrame / 11 + (animFrame < 11 ? 8 : 0);
						buttonY = listY - 17 - 136 * animFrame / 11;
						++animFrame;
						if (animFrame > 11) {
							++state;
						}
						break;
					case 3:
						int maxRow = 4;
						++visibleRows;
						// The cap is the last row index: 4, or itemCount - 1 for short lists.
						// Example: 3 items stop after visibleRows reaches 3.
						if (itemCount <= 4) {
							maxRow = itemCount - 1;
						}

						if (visibleRows > maxRow) {
							++state;
						}
						break;
					case 4:
						if (pendingPurchase) {
							OrderSlot order = (OrderSlot) itemList.get(selectedIndex);
							exchange: {
								// An order is redeemed only when it has a flag and that script
								// flag is still 0. Setting it to 1 below keeps it from being
								// redeemed twice. Any other order does nothing.
								if (order.flagId != -1 && ScriptInterpreter.instance.getValue(order.flagId) == 0) {
									// Skip the cost check for this marker value
									if (order.costCount != 2130770944) {
										ItemStack owned;
										// If the player lacks the cost item or enough of it, a
										// notice names the item and the count, and the exchange is
										// left without any change.
										if ((owned = Inventory.findItem(order.costItemId)) == null || owned.quantity < order.costCount) {
											TextBuilder msg = new TextBuilder();
											ItemStack required;
											(required = new ItemStack()).setType(order.costItemId);
											TextBuilder name = required.getName();
											TextBuilder shortage = msg.formatTwoObjectsTo(msg, GameCanvas.getText(3387),
													name.text, new Integer(order.costCount));
											State.current.pushNotice(shortage);
											break exchange;
										}

										Inventory.instance.consumeItem(owned, order.costCount);
									}

									// A reward the inventory cannot take gives the cost back and
									// leaves the order redeemable.
									if (!Inventory.instance.addItem(order.rewardItemId, order.rewardCount)) {
										if (order.costCount != 2130770944) {
											Inventory.instance.addItem(order.costItemId, order.costCount);
										}

										State.current.pushNotice(new TextBuilder(GameCanvas.getText(3329)));
										break exchange;
									}

									ScriptInterpreter.instance.setValue(order.flagId, 1);

									// After redemption the order's description is replaced by
									// nextDescription when that is non-empty, so the order notice
									// then shows the follow-up text.
									if (order.nextDescription.length > 0) {
										order.description = null;
										order.description = order.nextDescription;
										order.nextDescription = null;
									}

									ItemStack reward = Inventory.findItem(order.rewardItemId);
									TextBuilder msg = new TextBuilder();
									TextBuilder rewardName = reward.getName();
									TextBuilder received = msg.formatObjectTo(msg, GameCanvas.getText(3390), rewardName.text);
									State.current.pushNotice(received);
								}
							}

							pendingPurchase = false;
						}
						break;
					case 5:
						// The slide-up formula run with animFrame counting down. Rows and cursor
						// are cleared so the next opening starts at the top. State 6 follows once
						// animFrame drops below 0.
						panelY = listY - 136 * animFrame / 11;
						panelHeight = 118 * animFrame / 11 + (animFrame < 11 ? 8 : 0);
						buttonY = listY - 17 - 136 * animFrame / 11;
						visibleRows = 0;
						--animFrame;
						tooltipScroll = 0;
						selectedIndex = 0;
						cursorRow = 0;
						if (animFrame < 0) {
							state = 6;
						}
						break;
					case 6:
						bounceY += 9;
						--titleStep;
						if (titleStep <= 0) {
							state = 0;
						}
						break;
					default:
						break;
				}
			}

			return State.isCurrent(this);
		}
	}

	/**
	 * Draws three nested rectangles in the frame colour, black, and grey, each 1 px further inside
	 * on every side, giving a layered border around a grey body.
	 */
	private static void drawFrame(int x, int y, int width, int height) {
		PositionHelper.sharedPosition = PositionHelper.resetOrigin(PositionHelper.sharedPosition);
		UiRenderer.setDrawColorRgb(25, 36, 53);
		PositionHelper.drawBox(PositionHelper.sharedPosition, x, y, width, height);
		UiRenderer.setDrawColorRgb(0, 0, 0);
		PositionHelper.fillBox(PositionHelper.sharedPosition, x + 1, y + 1, width - 2, height - 2);
		UiRenderer.setDrawColorRgb(88, 99, 108);
		PositionHelper.fillBox(PositionHelper.sharedPosition, x + 2, y + 2, width - 4, height - 4);
	}

	/**
	 * Marks a highlight with two white rectangles, one inset 1 px horizontally and the other 1 px
	 * vertically, so the four corner pixels are left out.
	 */
	private static void drawInset(int x, int y, int width, int height) {
		Pen pen = PositionHelper.resetOrigin(PositionHelper.sharedPosition);
		UiRenderer.setDrawColor(16777215);
		PositionHelper.drawBox(pen, x + 1, y, width - 2, height);
		PositionHelper.drawBox(pen, x, y + 1, width, height - 2);
	}

	/**
	 * Fills the bottom bar for the current menuLevel and state: the 2x2 option grid at level 0,
	 * the two key-numbered choices at level 1 idle, or the selected item's name and scrolling
	 * tooltip while browsing.
	 */
	private void drawContent() {
		TextBuilder textBuilder = new TextBuilder();
		switch (menuLevel) {
			case 0:
				switch (state) {
					case 0:
						int left = (GameCanvas.screenWidth - 120) / 2;

						for (int option = 0; option < 4; ++option) {
							UiRenderer.setDrawColorRgb(125, 121, 103);
							if (option == selections[menuLevel]) {
								// Options sit in a 2x2 grid, with the column from option % 2
								// spaced 90 px and the row from option / 2. Example: option 3 is
								// column 1, row 1, at x = left + 60.
								drawInset(left + option % 2 * 90 - 30, listY + option / 2 * TextRenderer.getLineSpacing() + 5, 91, TextRenderer.getLineSpacing() - 1);
								UiRenderer.setDrawColor(0);
							}

							int textX = left + option % 2 * 90 - 29;
							int textY = listY + 3 + option / 2 * TextRenderer.getLineSpacing();
							TextRenderer.drawText(textBuilder, textX, textY, 4);
							TextBuilder label = TextAndConstants.loadString(option + 195);
							TextBlock block = new TextBlock();
							TextRenderer.drawText(label, textX + TextRenderer.instance.wrapText(block, -1, 0, textBuilder.text).width, textY + 2, 4);
						}
						break;
					default:
						break;
				}
				return;
			case 1:
				switch (state) {
					case 0:
						int left = (GameCanvas.screenWidth - 120) / 2;
						for (int option = 0; option < 2; ++option) {
							UiRenderer.setDrawColorRgb(125, 121, 103);
							if (option == selections[menuLevel]) {
								drawInset(left + option % 2 * 76 - 15, listY + (45 - TextRenderer.getLineSpacing()) / 2 - 3, 72, TextRenderer.getLineSpacing() + 6);
								UiRenderer.setDrawColor(0);
							}

							textBuilder.formatTwoObjectsTo(textBuilder, "%d.%s", new Integer(optionKeyNumbers[option]), StringTable.INSTANCE.pairedLabels[selections[0]][option]);
							TextRenderer.drawText(textBuilder, left + option % 2 * 76 - 10, listY + (45 - TextRenderer.getLineSpacing()) / 2, 4);
						}
						return;
					case 4:
						if (selections[0] < 2) {
							if (itemList.size() == 0) {
								return;
							}

							ItemStack item = (ItemStack) itemList.get(selectedIndex);
							UiRenderer.setDrawColorRgb(246, 157, 62);
							textBuilder.assignTextTo(textBuilder, "[");
							textBuilder.appendBuilder(item.getName());
							textBuilder.appendText("]");
							TextRenderer.drawText(textBuilder, listX + 8, listY + 3, 4);

							// Scroll the tooltip as a single line
							TextBuilder tooltip = item.getTooltip();
							int textX = listX + 8 + 6;
							int textY = listY + 3 + 19 + 3;
							int clipWidth = GameCanvas.screenWidth - (listX + 8 << 1);
							// Newlines become spaces, as does any existing '\0', so the tooltip
							// draws as one line.
							String line = tooltip.text.replace('\n', '\0').replace('\0', ' ');
							int end = TextRenderer.instance.drawColoredText(line, 0, line.length(), textX - tooltipScroll, textY, textX, textY, clipWidth);
							tooltipScroll += 3;
							// Once the text end scrolls within 15 px of its left edge, the offset
							// jumps negative so the text re-enters from near the right of the
							// clip.
							if (end <= textX + 15) {
								tooltipScroll = -(clipWidth - 15);
							}
							return;
						}

						UiRenderer.setDrawColorRgb(125, 121, 103);
						textBuilder.assignTextTo(textBuilder, GameCanvas.getText(3334));
						TextRenderer.drawText(textBuilder, GameCanvas.screenWidth / 2, listY + (45 - TextRenderer.getLineSpacing()) / 2, 1);
						return;
					default:
						return;
				}
			default:
				break;
		}
	}

	/**
	 * Draws the trade dialog: the total price right-aligned in a small box, a quantity line that
	 * differs between the two steps, and the two confirm labels 54 px apart. Only step 1
	 * highlights the one matching actionSelection. tradeLabels is indexed by selections[1], i.e.
	 * buy or sell.
	 */
	private void drawQuantityDialog(int x, int y, int width, int height, int actionSelection, int confirmStep) {
		String[] tradeLabels = StringTable.INSTANCE.menuLabelsB;
		String[] yesNoLabels = StringTable.INSTANCE.menuLabelsA;
		int textX = x + width / 2;
		int textY = y + (height - 11) / 2;
		TextBuilder nameText = new TextBuilder();
		Pen pen;
		PositionHelper.resetOrigin(pen = PositionHelper.sharedPosition);
		UiRenderer.setDrawColor(0);
		PositionHelper.drawBox(pen, x, y - 1, width + 5, height + 6);
		UiRenderer.setDrawColorRgb(41, 41, 41);
		PositionHelper.drawBox(pen, x, y, width, height);
		UiRenderer.setDrawColorRgb(88, 99, 108);
		PositionHelper.fillBox(pen, x - 1, y - 1, width + 2, height + 2);
		UiRenderer.setDrawColor(0);
		PositionHelper.fillBox(pen, x - 2, y - 2, width + 4, height + 4);
		UiRenderer.setDrawColorRgb(88, 99, 108);
		PositionHelper.fillBox(pen, x - 3, y - 3, width + 6, height + 6);
		PositionHelper.fillBox(pen, x + (width - 54) / 2 - 1, textY - 3, 54, (TextRenderer.getLineSpacing()));
		UiRenderer.setDrawColor(0);
		PositionHelper.drawBox(pen, x + (width - 54) / 2, textY - 4, 54, (TextRenderer.getLineSpacing()) - 2);
		UiRenderer.setDrawColor(0xFFFF00);
		UiRenderer.drawText(GameCanvas.graphics, new StringBuffer(String.valueOf(totalPrice)).toString(), x + (width - 54) / 2 + 52, textY - 3, 8);
		UiRenderer.setDrawColor(0xFFFFFF);
		if (confirmStep == 0) {
			iconSprite.drawAt(1, textX - 37 + 80, textY - ((TextRenderer.getLineSpacing()) + 6) + 6);
			nameText.formatIntTo(nameText, "%d", quantity);
			TextRenderer.drawText(nameText, textX - 27 + 70, textY - ((TextRenderer.getLineSpacing()) + 6), 1);
			nameText.formatObjectTo(nameText, GameCanvas.getText(3335), tradeLabels[selections[1]]);
			TextRenderer.drawText(nameText, textX + 30 - 45, textY - ((TextRenderer.getLineSpacing()) + 6), 1);
		} else if (confirmStep == 1) {
			nameText.formatIntTo(nameText, GameCanvas.getText(3336), quantity);
			TextRenderer.drawText(nameText, textX - 26 + 75, textY - ((TextRenderer.getLineSpacing()) + 6), 1);
			nameText.formatObjectTo(nameText, GameCanvas.getText(3335), tradeLabels[selections[1]]);
			TextRenderer.drawText(nameText, textX + 27 - 36, textY - ((TextRenderer.getLineSpacing()) + 6), 1);
		}

		for (int i = 0; i < 2; ++i) {
			if (confirmStep == 1 && actionSelection == i) {
				drawInset(textX - 27 - 15 + actionSelection * 54, textY + 11 + 9, 30, (TextRenderer.getLineSpacing()));
				UiRenderer.setDrawColor(0);
			} else {
				UiRenderer.setDrawColor(0xFFFFFF);
			}

			nameText.assignTextTo(nameText, yesNoLabels[i]);
			TextRenderer.drawText(nameText, textX - 27 + i * 54, textY + 11 + 10, 1);
		}
	}

	final void paint() {
		this.redrawParents();
		// Draws the parent states first, then sets the soft key and clips to the shop box before
		// drawing anything of its own.
		UiRenderer.setSoftKeys(GameCanvas.getText(3412), null);
		Rect clip = UiRenderer.setClip(boxX, boxY, boxWidth, boxHeight);
		UiRenderer.setDrawColor(0);
		UiRenderer.fillScreenRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 49);
		UiRenderer.drawSpriteAt(sprite, this.spriteX, this.spriteY, 0);

		// Title plate with shadowed text
		int titleY = bounceY;
		String title = titleText.text;
		int[] size = new int[2];
		TextRenderer.instance.measureLine(size, new TextBuilder(title), 0, boxWidth);
		int titleWidth = size[0];
		int titleLength = title.length();
		// The plate is 62 px wider than the measured title and centred in the box; the title is
		// centred on its own width.
		size[0] += 62;
		int plateX = (boxWidth - size[0]) / 2 + boxX;
		int plateY = titleY + boxY;
		int titleX = (boxWidth - titleWidth) / 2 + boxX;
		int titleTextY = plateY + (22 - TextRenderer.getLineSpacing()) / 2;
		if (FramePainter.INSTANCE.drawTextBox(plateX, plateY, size[0], null, 4)) {
			UiRenderer.setDrawColor(0);
			// The title is drawn twice: first in black 1 px right and 1 px lower as a shadow, then
			// in the light colour on top.
			TextRenderer.instance.drawLineAt(new TextBuilder(title), titleLength, 0, titleX + 1, titleTextY + 2, titleWidth, 4);
			UiRenderer.setDrawColorRgb(194, 186, 173);
			TextRenderer.instance.drawLineAt(new TextBuilder(title), titleLength, 0, titleX, titleTextY + 1, titleWidth, 4);
		}

		iconSprite.drawAt(0, buttonX, buttonY);
		UiRenderer.drawNumber(Inventory.getMoney(), buttonX - 10, buttonY - 1, 1);

		// Item panel with scroll bar
		int frameWidth = panelWidth + 22;
		int frameHeight = panelHeight + 15;
		Pen pen = PositionHelper.resetOrigin(PositionHelper.sharedPosition);
		if (frameWidth > 0 && frameHeight > 0) {
			drawFrame(panelX, panelY, frameWidth, frameHeight);
			if (itemCount > 1) {
				// The scroll bar thumb moves over frameHeight - 18 px in proportion to the
				// selection. Example: frameHeight 133, 11 items and selectedIndex 5 give 115 * 5 /
				// 10 = 57.
				int thumbOffset = (frameHeight - 8 - 4 - 6) * selectedIndex / (itemCount - 1);
				PositionHelper.fillBox(pen, panelX + frameWidth - 10, panelY + 4, 6, frameHeight - 8);
				PositionHelper.drawBox(pen, panelX + frameWidth - 8, panelY + 6 + thumbOffset, 2, 6);
			}
		}

		int listLeft = panelX + 7 + 15;
		int rowY = panelY + (118 - (5 + (TextRenderer.getLineSpacing()) * 6)) / 2 + 2 + 7;
		if (visibleRows > 0) {
			// The header strings are chosen by category: 199 + 2*category for the name column and
			// 200 + 2*category for the price column.
			String categoryName = TextAndConstants.loadString(199 + (selections[0] << 1)).text;
			int categoryLength = categoryName.length();
			UiRenderer.setDrawColorRgb(245, 220, 135);
			TextRenderer.instance.drawLineAt(new TextBuilder(categoryName), categoryLength, 0, listLeft, rowY, 82, 4);
			String categoryPrice = TextAndConstants.loadString(200 + (selections[0] << 1)).text;
			int priceLength = categoryPrice.length();
			TextRenderer.instance.drawLineAt(new TextBuilder(categoryPrice), priceLength, 0, listLeft + panelWidth - 25 - 25 + 8 + 3, rowY, 82, 8);
			rowY += (TextRenderer.getLineSpacing());
			PositionHelper.drawBox(PositionHelper.resetOrigin(PositionHelper.sharedPosition), listLeft - 3, rowY, panelWidth - 19, 1);
			++rowY;
		}

		// The first visible index is selectedIndex - cursorRow. Rows are read from there, up to
		// visibleRows.
		int firstIndex = selectedIndex - cursorRow;
		if (visibleRows != 0) {
			int row;
			if (selections[0] < 2) {
				// Stock rows show the name and the price; with sell chosen the price goes through
				// the same percentOf used for trades, so it matches the dialog total.
				for (row = 0; row < visibleRows; ++row) {
					ItemStack item = (ItemStack) itemList.get(row + firstIndex);
					int price = item.getPrice();
					if (selections[1] == 1) {
						price = SeededRandomUtil.percentOf(price, TextAndConstants.instance.getValue(14));
					}

					UiRenderer.setDrawColorRgb(172, 165, 132);
					if (state == 4 && row == cursorRow) {
						drawInset(listLeft - 3, rowY - 2 + cursorRow * (TextRenderer.getLineSpacing()), panelWidth - 19, (TextRenderer.getLineSpacing()) + 2);
						UiRenderer.setDrawColor(0);
					}

					TextBuilder itemName = item.getName();
					TextRenderer.drawText(itemName, listLeft, rowY + row * (TextRenderer.getLineSpacing()), 4);
					itemName.formatIntTo(itemName, "%d", price);
					UiRenderer.drawNumber(price, listLeft + panelWidth - 23, rowY + row * (TextRenderer.getLineSpacing()) + 5, 1);
				}
			} else {
				SetFrame coords = new SetFrame();

				// Order rows show the order name and its percent, right-aligned.
				for (row = 0; row < visibleRows; ++row) {
					OrderSlot order = (OrderSlot) itemList.get(row + firstIndex);
					UiRenderer.setDrawColorRgb(172, 165, 132);
					if (state == 4 && row == cursorRow) {
						drawInset(listLeft - 3, rowY - 2 + cursorRow * (TextRenderer.getLineSpacing()), panelWidth - 19, (TextRenderer.getLineSpacing()) + 2);
						UiRenderer.setDrawColor(0);
					}

					coords = PlayerCharacter.setFrameCoords(coords, 16, 16, 5, 10, order.iconFrame);
					TextRenderer.drawText(order.nameText, listLeft + 2, rowY + row * (TextRenderer.getLineSpacing()), 4);
					TextRenderer.drawText(new TextBuilder(new StringBuffer(String.valueOf(order.percent)).append("%").
					toString()), listLeft + panelWidth - 25, rowY + row * (TextRenderer.getLineSpacing()), 8);
				}
			}
		}

		// The bottom bar is 50 px high and spans the screen less the listX margin on each side.
		drawFrame(listX, listY, GameCanvas.screenWidth - (listX << 1), 50);
		this.drawContent();
		if (confirming) {
			int dialogHeight = 35 + ((TextRenderer.getLineSpacing()) << 1);
			this.drawQuantityDialog(boxX + 20, boxY + (boxHeight - dialogHeight) / 2, boxWidth - 40, dialogHeight, confirmChoice, confirmStep);
		}

		// Hands the saved clip back to SpriteCanvas, then opens the clip to the full screen for
		// whatever draws after this state.
		SpriteCanvas.copyClip(clip);
		UiRenderer.setClipRect(GameCanvas.graphics, 0, 0, UiRenderer.screenWidth, UiRenderer.screenHeight);
	}
}
