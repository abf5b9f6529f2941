package com.dalretor.voicesubtitles.speech;

/**
 * Turns sound into words, without caring what is doing the listening.
 */
public interface SpeechEngine extends AutoCloseable {

    /**
     * Begins listening for one utterance.
     *
     * @return a stream still open to sound, valid until it is closed
     */
    Stream open();

    /**
     * The model this engine has loaded.
     *
     * @return that model's id
     */
    String modelId();

    /**
     * Releases the recogniser.
     */
    @Override
    void close();

    /**
     * One utterance being heard.
     */
    interface Stream extends AutoCloseable {

        /**
         * Hands over PCM samples.
         *
         * @param pcm the samples
         * @return the text recognised from them
         */
        String accept(short[] pcm);

        /**
         * The best guess so far, which may still change.
         *
         * @return the current guess
         */
        String partial();

        /**
         * Forces whatever it has heard to be accepted as it is.
         *
         * @return the settled text
         */
        String settle();

        /**
         * Ends the utterance.
         */
        @Override
        void close();
    }
}
