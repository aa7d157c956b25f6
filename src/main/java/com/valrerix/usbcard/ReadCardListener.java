package com.valrerix.usbcard;

/**
 * Handed in by the app to new ReadCardApi(context, listener); called on the thread that built the
 * ReadCardApi. type is one of ReadCardApi's TYPE_* constants, value the message's arg1 (the SAK
 * for a card report) and msg the text (the card number for a card report).
 */
public interface ReadCardListener {

	void onReadCardStateChanged(int type, int value, String msg);
}
