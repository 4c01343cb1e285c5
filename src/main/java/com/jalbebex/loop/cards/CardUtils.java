/*
 * Static helpers for cards: a random entry animation and removal of a card by id.
 */
package com.jalbebex.loop.cards;

import com.jalbebex.loop.plugininterface.R;

import java.util.List;
import java.util.Random;

public class CardUtils {

	
	private static final String TAG = CardUtils.class.getSimpleName();
	
	/**
	 * Returns a value from min inclusive to max exclusive; for example, (0, 5) yields 0 to 4. max
	 * must exceed min, since Random.nextInt rejects a bound of zero or less.
	 */
	public static int getRandomInt(int min, int max) {
		Random r = new Random();

		return r.nextInt(max - min) + min;
	}
	
	public static int getRandomCardAnimation() {
		// The range 0 to 4 matches the five cases, so the default branch is never reached; it
		// shares case 0's animation.
		int alpha = getRandomInt(0, 5);

		switch (alpha) {
		default:
		case 0:
			return R.anim.card_slide_in_0;
		case 1:
			return R.anim.card_slide_in_1;
		case 2:
			return R.anim.card_slide_in_2;
		case 3:
			return R.anim.card_slide_in_3;
		case 4:
			return R.anim.card_slide_in_4;
		}
	}

	/**
	 * When several cards share the id, the last one found is removed; a null list or an unknown id
	 * leaves everything unchanged.
	 */
	public static void removeCard(List<BaseDeviceDetailCard> cardList, int cardId) {
		if (cardList != null) {
			BaseDeviceDetailCard remove = null;
			for (BaseDeviceDetailCard card : cardList) {
				if (cardId == card.getId()) {
					remove = card;
				}
			}
			
			if (remove != null) {
				cardList.remove(remove);
			}			
		}
	}
}
