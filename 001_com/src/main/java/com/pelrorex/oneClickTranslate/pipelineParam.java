/*
 * Settings for one pipeline run; by default it records speech and speaks the result.
 */
package com.pelrorex.oneClickTranslate;

public class pipelineParam {
    /**
     * When false, userInputText is translated instead of recorded speech.
     */
    public boolean withASR = true;
    public boolean withTTS = true;
    public String fromLang;
    public String toLang;
    public String userInputText = "";
    /**
     * generateFile and ttsFilePath go into the TTS query; the pipeline does not read them itself.
     */
    public boolean generateFile = false;
    public String ttsFilePath = "";

    public pipelineParam() {}

    public pipelineParam(boolean withASR, boolean withTTS, String fromLang, String toLang, String userInputText, boolean generateFile, String ttsFilePath) {
        this.withASR = withASR;
        this.withTTS = withTTS;
        this.fromLang = fromLang;
        this.toLang = toLang;
        this.userInputText = userInputText;
        this.generateFile = generateFile;
        this.ttsFilePath = ttsFilePath;
    }
}
