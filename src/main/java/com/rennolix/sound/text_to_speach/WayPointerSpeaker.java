package com.rennolix.sound.text_to_speach;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Way point speaker using Android Text To Speech
 */
public class WayPointerSpeaker implements TextToSpeech.OnInitListener{
	/** list of english sounds */
	private static final String[] englishSounds = new String[]{"Please adjust the volume with the volume controls",
		"destination reached", "navigation started", "navigation stopped", "off track", "on the bicycle network"};
	/** list of german sounds */
	private static final String[] germanSounds = new String[]{"Bitte stellen Sie die Lautstärke mit den Lautstärkeregler",
		"Bestimmung erreicht", "Navigation gestartet", "Navigation beendet", "aus der Bahn", "auf dem Fahrrad-Netzwerk"};
	/** list of dutch sounds */
	private static final String[] dutchSounds = new String[]{"Je kan nu het volume veranderen met de volumetoetsen",
		"bestemming bereikt", "navigatie gestart", "navigatie gestopt", "u bent niet meer op het fietsroute netwerk",
		"u bent op het fietsroute netwerk"};
	
	/** Is the sound used */
	private boolean enabled;
	/** sound for a sound check */
	private final int LABEL_SOUND_CHECK = 0;
	/** sound when finished */
	private final int LABEL_FINISHED = 1;
	/** sound when started navigation */
	private final int LABEL_START = 2;
	/** Sound when stopped navigation */
	private final int LABEL_STOP = 3;
	/** Sound when going off track */
	private final int LABEL_OFFTRACK = 4;
	/** Sound when going on track */
	private final int LABEL_ONTRACK = 5;
	
	/** Language id for English */
	private final int LANGUAGE_ENGLISH = 0;
	/** Language id for German */
	private final int LANGUAGE_GERMAN = 1;
	/** Language id for Dutch */
	private final int LANGUAGE_DUTCH = 2;
	
	/** Holds the actual tts handler */
	private TextToSpeech _tts;
	/** Is text to speach activated */
	private boolean _ttsActive = false;
	/** the current language used for the sounds */
	private int currentLanguage = LANGUAGE_ENGLISH;
	/** list of the language arrays */
	private List<String[]> languages;
	/**
	 * Creates the speaker and starts the TTS initialisation
	 * @param context
	 */
	public WayPointerSpeaker(Context context){
		// TTS initialisation
		this._tts = new TextToSpeech(context,this);
		// The insertion order must match the LANGUAGE_ ids, because speak() uses currentLanguage
		// as the list index.
		languages = new ArrayList<String[]>();
		// create array of the languages available
		languages.add(englishSounds);
		languages.add(germanSounds);
		languages.add(dutchSounds);
	}
	
	/** Release this handler */
	public void close(){
		// Only an engine whose init succeeded is stopped, but every engine is shut down, also one
		// whose init failed or has not arrived. Any exception during shutdown is ignored.
		try{
			if(_ttsActive){
				_ttsActive = false;
				_tts.stop();
		    }
			_tts.shutdown();
		}catch(Exception ex){}	
	}
	/**
	 * Speaks a waypoint description
	 * @param description
	 */
	public void speakWaypoint(String description){
		// Nothing is spoken before onInit succeeds or while disabled, and enabled starts false.
		// QUEUE_ADD queues the text after current speech instead of cutting it off.
		if (_ttsActive) {
			if(this.enabled)
				_tts.speak(description, TextToSpeech.QUEUE_ADD, null);
		}
	}
	/**
	 * Speak the start navigation sound
	 */
	public void startNavigation(){
		speak(LABEL_START);
	}
	/**
	 * Speak the stop navigation sound
	 */
	public void stopNavigation(){
		speak(LABEL_STOP);
	}
	/**
	 * Speak the destination reached sound
	 */
	public void destinationReached(){
		speak(LABEL_FINISHED);
	}
	
	/**
	 * Check if language available
	 * @param language
	 * @return <code>true</code> if there is TTS in this language, else <code>false</code>
	 */
	private boolean checkLanguage(String language){
		int availability = _tts.isLanguageAvailable(new Locale(language));
		// Every other result counts as available.
		if (availability==TextToSpeech.LANG_MISSING_DATA||availability==TextToSpeech.LANG_NOT_SUPPORTED) {
			return false;
		}
		else {
			return true;
		}
	}
	/**
	 * The initialation method must determine the language. It prefers the current language of the TTS, if there is one.
	 * Else it tries dutch, german and english TTS
	 */
	@Override
	public void onInit(int status) {
		if (status==TextToSpeech.SUCCESS) {
			// get the current language of the TTS
			String locale = "";
			Locale loc = _tts.getLanguage();
			if (loc != null) {
				locale = loc.toString();
			}
			// try to use it if available
			if (!locale.isEmpty()) {
				// A current locale in another language keeps the English default, and its
				// availability is not checked.
				if (locale.startsWith("en")) {
					this.currentLanguage=LANGUAGE_ENGLISH;
				}else if (locale.startsWith("nl")) {
					this.currentLanguage=LANGUAGE_DUTCH;
				}else if (locale.startsWith("de")) {
					this.currentLanguage=LANGUAGE_GERMAN;
				}
			}else{// no default language? do the fallback
				// With no current language, Dutch is tried first, then German, then English. If
				// none is available, English stays.
				if (this.checkLanguage("nl")) {
					currentLanguage=LANGUAGE_DUTCH;
				}else if (this.checkLanguage("de")) {
					currentLanguage=LANGUAGE_GERMAN;
				}else if (this.checkLanguage("en")) {
					currentLanguage=LANGUAGE_ENGLISH;
				}
			}
			// enable text to speech
			_ttsActive = true;
		} 
	}
	/**
	 * Speak the sound
	 * @param sound
	 */
	private void speak(int sound){
		if(_ttsActive == true&&this.enabled){
			// sound is a LABEL_ index into this array, so every language array needs all six
			// entries in the same order.
			String[] selectedLanguage = languages.get(currentLanguage);
			_tts.speak(selectedLanguage[sound], TextToSpeech.QUEUE_ADD, null);
		}
	}
	/**
	 * Use this sounds for testing or so
	 */
	public void soundCheck(){
		speak(LABEL_SOUND_CHECK);
	}
	/**
	 * Speak the on track sound
	 */
	public void onTrack(){
		speak(LABEL_ONTRACK);
	}
	/**
	 * Speak the off track sound
	 */
	public void offTrack(){
		speak(LABEL_OFFTRACK);
	}
	
	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}
}
