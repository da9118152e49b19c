package cl.renvetor.callslog;

import com.jalvatra.callslog.CallsLogEntry;

import java.util.Date;

/**
 * Simple extension of entery so it can be filled using package local methods
 *
 */
public class AndroidCallsLogEntry extends CallsLogEntry {

	/**
	 * Package local so that it can only be instantiated within this package
	 */
	AndroidCallsLogEntry() {
		
	}
	
	/**
	 * These setters write the inherited fields directly and are package-local, so only this
	 * package can fill an entry.
	 */
	void setId(long id) {
		mId = id;
	}
	
	void setNumber(String number) {
		mNumber = number;
	}
	
	void setType(int type) {
		mType = type;
	}
	
	void setDuration(int duration) {
		mDuration = duration;
	}
	
	void setDate(Date date) {
		mDate = date;
	}

}
