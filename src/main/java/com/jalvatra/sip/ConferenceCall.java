/*
 * Models a conference bridge as a call that owns a list of member calls and fans operations out to
 * them. addCall either takes in one plain call, marking it as conference-joined and parented here,
 * or absorbs every member of another conference and ends that conference; removeCall clears the
 * parent and conference flags and picks the next active call. end, sendDTMF, setHold and setMute
 * loop over the members, logging each failure and carrying on. Making, accepting and transferring
 * are refused with SipCallException.
 */
package com.jalvatra.sip;

import com.jalvatra.util.Log;

import java.util.LinkedList;
import java.util.List;

/**
 * A sip media conference bridge represents: 
 * - all the calls in the conference bridge, adding a conference to it simply merges its calls into this one 
 * - it cannot be made, accepted or transfered
 */
public class ConferenceCall extends AbstractSipCall {

	/**
	 * One shared URI returned through getConferenceUri, so every instance reports the same
	 * identity unless a subclass overrides that method.
	 */
	private static final SipUri CONFERENCE = new SipUri("Conference", "");

	/**
	 * Member calls in insertion order; addCall does not check for duplicates, so adding the same
	 * call twice lists it twice.
	 */
	private List<AbstractSipCall> mCalls;
	
	/**
	 * Changed only by setActiveCall and by removeCall, which resets it to the first remaining
	 * member or null; addCall leaves it alone.
	 */
	private AbstractSipCall mActiveCall;

	/**
	 * A conference starts already confirmed with active audio, since it is never dialed or
	 * answered itself.
	 */
	public ConferenceCall() {
		super(Type.CONFERENCE);

		setState(State.CONFIRMED);
		setAudioMediaState(MediaState.ACTIVE);
		mCalls = new LinkedList<AbstractSipCall>();
	}

	@Override
	public SipUri getUri() {
		return getConferenceUri();
	}

	@Override
	public int make() throws SipCallException {
		throw new SipCallException();
	}
	
	@Override
	public void accept(boolean withVideo) throws SipCallException {
		throw new SipCallException();
	}

	/**
	 * Iterates over an array copy so the loop is unaffected if ending a member changes mCalls;
	 * member failures are only logged and the state becomes ENDED anyway, so this method never
	 * throws.
	 */
	@Override
	public void end() throws SipCallException {
		Object[] calls = mCalls.toArray();
		for (Object object : calls) {
			AbstractSipCall call = (AbstractSipCall) object;
			
			try {
				call.end();
			} catch (SipCallException e) {
				Log.e(e);
			}
		}
		
		setState(State.ENDED);
	}
	
	@Override
	public void transfer(SipUri destinationUri) throws SipCallException {
		throw new SipCallException();
	}
	
	@Override
	public void transfer(AbstractSipCall destination) throws SipCallException {
		throw new SipCallException();
	}
	
	/**
	 * Every member gets the key even after an earlier one fails, and one exception is thrown at
	 * the end if any failed; with no members nothing is sent and nothing is thrown.
	 */
	@Override
	public void sendDTMF(String key) throws SipCallException {
		boolean anyCallFailed = false;
		for (AbstractSipCall call : mCalls)
		{
			try {
				call.sendDTMF(key);
			} catch (SipCallException e) {
				anyCallFailed = true;
				Log.e(e);
			}
		}
		if(anyCallFailed)
			throw new SipCallException();
	}

	@Override
	protected void setConference(boolean conference) throws SipCallException {
	}

	/**
	 * This and the next three setters do nothing, so a conference keeps its fixed URI and its
	 * video-off answers whatever callers set.
	 */
	protected void setUri(String uri) {
		
	}

	protected void setNumber(String number) {
		
	}

	protected void setDisplayName(String displayName) {
		
	}

	protected void setVideo(boolean video) {
	}
	
	/**
	 * Transitions into CONFIRMED are not passed to the superclass handler; every other transition
	 * is.
	 */
	@Override
	protected void onStateChanged(int srcState, int newState) {
		if (newState != State.CONFIRMED) {
			super.onStateChanged(srcState, newState);
		}
	}

	protected SipUri getConferenceUri() {
		return CONFERENCE;
	}

	@Override
	public boolean hasBeenConfimed() {
		return true;
	}

	/**
	 * Merging conference B into this one appends and reparents each of B's members, clears B's
	 * list and sets B to ENDED, leaving B empty. Members moved this way are not passed to
	 * setConference again; only a plain call gets setConference(true), and if that fails the error
	 * is logged and the call stays in the list.
	 */
	protected void addCall(AbstractSipCall call) {
		if(call.isConferenceCall())
		{
			List<AbstractSipCall> callList = ((ConferenceCall) call).mCalls;
			for (AbstractSipCall conferenceCall : callList) {
				mCalls.add(conferenceCall);
				conferenceCall.setParent(this);
			}
			((ConferenceCall) call).mCalls.clear();
			
			call.setState(State.ENDED);
		}
		else {
			mCalls.add(call);
			call.setParent(this);
			try {
				call.setConference(true);
			} catch (SipCallException e) {
				Log.e(e);
			}
		}
	}

	/**
	 * The parent is cleared first, and setConference(false) is skipped for an ended call, its
	 * failure only logged. Example: with members [A, B, C], removing A makes B active; removing
	 * the last member sets the active call to null.
	 */
	protected void removeCall(AbstractSipCall call) {
		mCalls.remove(call);
		call.setParent(null);
		try {
			if (!call.isEnded()) {
				call.setConference(false);
			}
		} catch (SipCallException e) {
			Log.e(e);
		}

		if (getCallsCount() == 0)
			mActiveCall = null;
		else
			setActiveCall(getCall(0));
	}

	public int getCallsCount() {
		return mCalls.size();
	}

	/**
	 * The index must be in 0 to getCallsCount() - 1, otherwise the list throws
	 * IndexOutOfBoundsException.
	 */
	public AbstractSipCall getCall(int index) {
		return mCalls.get(index);
	}

	/**
	 * Returns the live list rather than a copy, so changes made through it change this conference.
	 */
	protected List<AbstractSipCall> getCalls() {
		return mCalls;
	}

	protected void setActiveCall(AbstractSipCall activeCall) {
		mActiveCall = activeCall;
	}

	protected AbstractSipCall getActiveCall() {
		return mActiveCall;
	}

	/**
	 * Members are put on or off hold first, then the conference's own hold state is set through
	 * the superclass even if some members failed, and only then is a failure reported.
	 */
	@Override
	public void setHold(boolean setHold) throws SipCallException {
		boolean anyCallFailed = false;
		for (AbstractSipCall call : mCalls) {
			try {
				call.setHold(setHold);
			} catch (SipCallException e) {
				anyCallFailed = true;
				Log.e(e);
			}
		}

		super.setHold(setHold);

		if (anyCallFailed)
			throw new SipCallException();
	}

	/**
	 * Same order as setHold: members first, then the superclass, then one exception if any member
	 * failed.
	 */
	@Override
	protected void setMute(boolean setMute) throws SipCallException {
		boolean anyCallFailed = false;
		for (AbstractSipCall call : mCalls) {
			try {
				call.setMute(setMute);
			} catch (SipCallException e) {
				anyCallFailed = true;
				Log.e(e);
			}
		}

		super.setMute(setMute);

		if (anyCallFailed)
			throw new SipCallException();
	}

	@Override
	public String toString() {
		// Each member is followed by "|", so members A and B give "Conference state: <state>
		// calls: A|B|".
		StringBuffer buffer = new StringBuffer(64);
		buffer.append("Conference state: ").append(getStateDescription(getState())).append(" calls: ");
		for (AbstractSipCall call : mCalls) {
			buffer.append(call).append("|");
		}
		return buffer.toString();
	}

	/**
	 * Joining or leaving a conference has no effect on a conference itself.
	 */
	@Override
	public void addToConference() throws SipCallException {}

	@Override
	public void removeFromConference() throws SipCallException {}

	@Override
	public boolean isVideoActive() {
		return false;
	}

	@Override
	public boolean isVideoRequested() {
		return false;
	}

	@Override
	public boolean isRecording() {		
		return false;
	}

	/**
	 * One line per member from its toString, each ending in a newline; an empty conference gives
	 * the empty string.
	 */
	@Override
	public String getCallInfoFromPJSIP() {
		String info = "";
		
		for (AbstractSipCall call : mCalls) {
			info += call.toString() + "\n";
		}
		
		return info;
	}
}
