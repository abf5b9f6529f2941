/*
 * Holds one speech request: the language, the text to speak, and whether the finished audio should
 * be copied to ttsFilePath.
 */
package com.pelrorex.oneClickTranslate;

public class TTSQuery {
    public String lang;
    public String prompt;
    public boolean generateFile = false;
    public String ttsFilePath = "";

    public TTSQuery() {

    }

    public TTSQuery(String lang, String prompt, boolean generateFile, String ttsFilePath) {
        this.lang = lang;
        this.prompt = prompt;
        this.generateFile = generateFile;
        this.ttsFilePath = ttsFilePath;
    }
}
