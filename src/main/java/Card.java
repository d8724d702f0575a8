/*
 * A playing card that keeps its suit, rank, image, screen position and two flags that both start
 * false. isRed and isBlack derive colour from the suit constants.
 */
import javax.microedition.lcdui.Image;

/**
 * This class represents a single card.
 */
public class Card {
    public static final int SPADE = 0;

    public static final int HEART = 1;

    public static final int CLUB = 2;

    public static final int DIAMOND = 3;

    public Image image;

    public int suit;

    public int rank;

    public int x;

    public int y;

    public boolean used;

    public boolean faceUp;

    public Card(int suit, int rank, Image image) {
	this.suit = suit;
	this.rank = rank;
	used = false;
	faceUp = false;
	this.image = image;
    }

    /**
     * Hearts and diamonds are red, spades and clubs black. A suit outside 0 to 3 makes both
     * methods return false.
     */
    public boolean isRed() {
	if (suit == HEART || suit == DIAMOND)
	    return true;
	else
	    return false;
    }

    public boolean isBlack() {
	if (suit == SPADE || suit == CLUB)
	    return true;
	else
	    return false;
    }
}
