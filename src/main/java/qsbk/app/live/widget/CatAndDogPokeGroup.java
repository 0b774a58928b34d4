/*
 * Card group that draws each card from its own image set. getPokerDrawable turns a card index into
 * an image number from 1 to 52 and maps that number to the matching drawable. Any other number
 * gets the card-back image and an error log.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import qsbk.app.core.utils.Logger;
import qsbk.app.live.R;

/**
 * 猫狗牌
 */

public class CatAndDogPokeGroup extends PokerGroup{

    /**
     * Uses the runtime class name, so a subclass logs under its own name.
     */
    private String TAG = getClass().getName();

    public CatAndDogPokeGroup(Context context) {
        super(context);
    }

    public CatAndDogPokeGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CatAndDogPokeGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Reads pstn rank-first. pstn/4 is the zero-based point and pstn%4 is the suit, so the image
     * number is suit*13 + point + 1. For example, pstn 0 gives 1, pstn 5 gives 1*13+2 = 15 and
     * pstn 51 gives 3*13+13 = 52, so 0..51 maps one-to-one onto 1..52. Only the computed number is
     * checked, not pstn itself. So pstn 52 gives 0*13+14 = 14 and shows a face, while pstn −1
     * gives −1*13+1 = −12 and falls back to the card back. The result never comes back null,
     * because id always holds a resource.
     */
    @Override
    protected Drawable getPokerDrawable(int pstn) {
        Drawable result = null;
        // Point from 1 to 13 for pstn 0..51, since integer division groups every four consecutive
        // indexes.
        int loc = pstn/4 + 1;
        int drawId = pstn%4*13+loc;//换算成图片序号：花色*13+点数
        // This card-back image stays in use when no branch below matches, so the lookup after the
        // chain always has a valid id.
        int id = R.drawable.live_game_catanddog_poker_back_popbull;

        // One branch per image number from 1 to 52. The final else only logs and keeps the back
        // image set above.
        if(1 == drawId)
            id = R.drawable.live_game_catanddog_poker_1;
        else if(2 == drawId)
            id = R.drawable.live_game_catanddog_poker_2;
        else if(3 == drawId)
            id = R.drawable.live_game_catanddog_poker_3;
        else if(4 == drawId)
            id = R.drawable.live_game_catanddog_poker_4;
        else if(5 == drawId)
            id = R.drawable.live_game_catanddog_poker_5;
        else if(6 == drawId)
            id = R.drawable.live_game_catanddog_poker_6;
        else if(7 == drawId)
            id = R.drawable.live_game_catanddog_poker_7;
        else if(8 == drawId)
            id = R.drawable.live_game_catanddog_poker_8;
        else if(9 == drawId)
            id = R.drawable.live_game_catanddog_poker_9;
        else if(10 == drawId)
            id = R.drawable.live_game_catanddog_poker_10;
        else if(11 == drawId)
            id = R.drawable.live_game_catanddog_poker_11;
        else if(12 == drawId)
            id = R.drawable.live_game_catanddog_poker_12;
        else if(13 == drawId)
            id = R.drawable.live_game_catanddog_poker_13;
        else if(14 == drawId)
            id = R.drawable.live_game_catanddog_poker_14;
        else if(15 == drawId)
            id = R.drawable.live_game_catanddog_poker_15;
        else if(16 == drawId)
            id = R.drawable.live_game_catanddog_poker_16;
        else if(17 == drawId)
            id = R.drawable.live_game_catanddog_poker_17;
        else if(18 == drawId)
            id = R.drawable.live_game_catanddog_poker_18;
        else if(19 == drawId)
            id = R.drawable.live_game_catanddog_poker_19;
        else if(20 == drawId)
            id = R.drawable.live_game_catanddog_poker_20;
        else if(21 == drawId)
            id = R.drawable.live_game_catanddog_poker_21;
        else if(22 == drawId)
            id = R.drawable.live_game_catanddog_poker_22;
        else if(23 == drawId)
            id = R.drawable.live_game_catanddog_poker_23;
        else if(24 == drawId)
            id = R.drawable.live_game_catanddog_poker_24;
        else if(25 == drawId)
            id = R.drawable.live_game_catanddog_poker_25;
        else if(26 == drawId)
            id = R.drawable.live_game_catanddog_poker_26;
        else if(27== drawId)
            id = R.drawable.live_game_catanddog_poker_27;
        else if(28== drawId)
            id = R.drawable.live_game_catanddog_poker_28;
        else if(29== drawId)
            id = R.drawable.live_game_catanddog_poker_29;
        else if(30== drawId)
            id = R.drawable.live_game_catanddog_poker_30;
        else if(31== drawId)
            id = R.drawable.live_game_catanddog_poker_31;
        else if(32== drawId)
            id = R.drawable.live_game_catanddog_poker_32;
        else if(33== drawId)
            id = R.drawable.live_game_catanddog_poker_33;
        else if(34== drawId)
            id = R.drawable.live_game_catanddog_poker_34;
        else if(35== drawId)
            id = R.drawable.live_game_catanddog_poker_35;
        else if(36== drawId)
            id = R.drawable.live_game_catanddog_poker_36;
        else if(37== drawId)
            id = R.drawable.live_game_catanddog_poker_37;
        else if(38== drawId)
            id = R.drawable.live_game_catanddog_poker_38;
        else if(39== drawId)
            id = R.drawable.live_game_catanddog_poker_39;
        else if(40== drawId)
            id = R.drawable.live_game_catanddog_poker_40;
        else if(41== drawId)
            id = R.drawable.live_game_catanddog_poker_41;
        else if(42== drawId)
            id = R.drawable.live_game_catanddog_poker_42;
        else if(43== drawId)
            id = R.drawable.live_game_catanddog_poker_43;
        else if(44== drawId)
            id = R.drawable.live_game_catanddog_poker_44;
        else if(45== drawId)
            id = R.drawable.live_game_catanddog_poker_45;
        else if(46== drawId)
            id = R.drawable.live_game_catanddog_poker_46;
        else if(47== drawId)
            id = R.drawable.live_game_catanddog_poker_47;
        else if(48== drawId)
            id = R.drawable.live_game_catanddog_poker_48;
        else if(49== drawId)
            id = R.drawable.live_game_catanddog_poker_49;
        else if(50== drawId)
            id = R.drawable.live_game_catanddog_poker_50;
        else if(51== drawId)
            id = R.drawable.live_game_catanddog_poker_51;
        else if(52== drawId)
            id = R.drawable.live_game_catanddog_poker_52;
        else
            Logger.e(TAG,"wrong poker "+ pstn);

        // id is always either one of the 52 faces or the card back at this point.
        result =  getResources().getDrawable(id);

        return result;
    }
}
