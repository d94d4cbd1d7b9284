/*
 * Decodes a binary reg-cert-data-list into fields read by the getters. The constructor runs decode
 * once: a big-endian four-byte header gives the entry count and the byte length of what follows,
 * and each entry carries an auth-body byte, a struct id byte, a two-byte struct length and the
 * struct body. Only Continua entries are parsed, struct 1 filling the version and certification
 * list and struct 2 the regulation status. Bad lengths raise IllegalArgumentException.
 */
package com.lanlalor.codephg.fhir;

import java.util.ArrayList;
import java.util.List;

public class RegCertDataList {

    enum AuthBody{
        AUTH_BODY_EMPTY(0),
        AUTH_BODY_IEEE_11073(1),
        AUTH_BODY_CONTINUA(2),
        AUTH_BODY_EXPERIMENTAL(254),
        AUTH_BODY_RESERVED(255),
        /**
         * 256 cannot come from a single byte, so it only marks the default and ids with no named
         * constant.
         */
        AUTH_BODY_UNKNOWN(256);

        private final int id;

        AuthBody(int id) { this.id = id; }
        int getValue() { return id; }
    };

    /**
     * Overwritten by every entry, so after decoding it holds the last entry's auth body and
     * isContinua reflects only that entry.
     */
    private AuthBody authBody = AuthBody.AUTH_BODY_UNKNOWN;
    private String continuaVersion = "";
    private ArrayList<Integer> phdCertifications = new ArrayList<>();
    /**
     * Stays -1 when no Continua struct 2 was decoded.
     */
    private int regulationStatus = -1;
    private boolean isRegulated = false;

    public RegCertDataList(byte[] regCertDataList) throws IllegalArgumentException{
        decode(regCertDataList);
    }

    private void decode(byte[] regCertData) {
        if (regCertData == null || regCertData.length < 4) {
            throw new IllegalArgumentException("Input parameter null or too short to be a valid reg-cert-data-list value");
        }
        int index = 0;
        int numEntries = ((int) regCertData[index++] & 0xFF) << 8;
        numEntries = numEntries + ((int) regCertData[index++] & 0xFF);
        int protocolLength = ((int) regCertData[index++] & 0xFF) << 8;
        protocolLength = protocolLength + (regCertData[index++] & 0xFF);
        int totalLength = regCertData.length;
        // The length field must cover exactly the bytes after the header: 16 bytes with a length
        // of 12 passes, since 12 + 4 = 16.
        if (totalLength != protocolLength + 4) {
            throw new IllegalArgumentException("Mismatch between protocol length and available data");
        }

        for (int i = 0; i < numEntries; i++) {
            // Ends the loop once four or fewer bytes remain, even if numEntries promises more.
            if (index + 4 >= totalLength) {
                break;
            }
            int authBodyId = (int) regCertData[index++] & 0xFF;
            int structId = (int) regCertData[index++] & 0xFF;
            int structLength = ((int) regCertData[index++] & 0xFF) << 8;
            structLength = structLength + (regCertData[index++] & 0xFF);
            switch (authBodyId) {
                case 0:
                    authBody = AuthBody.AUTH_BODY_EMPTY;
                    break;
                case 1:
                    authBody = AuthBody.AUTH_BODY_IEEE_11073;
                    break;
                case 2:
                    authBody = AuthBody.AUTH_BODY_CONTINUA;
                    break;
                case 254:
                    authBody = AuthBody.AUTH_BODY_EXPERIMENTAL;
                    break;
                case 255:
                    authBody = AuthBody.AUTH_BODY_RESERVED;
                    break;
                default:
                    authBody = AuthBody.AUTH_BODY_UNKNOWN;
            }

            // Entries from other bodies are skipped whole by their struct length; only Continua
            // entries are bounds-checked before their body is read.
            if (authBody != AuthBody.AUTH_BODY_CONTINUA) {
                index += structLength;
                continue;
            } else if (index + structLength > totalLength) {
                throw new IllegalArgumentException("Length needed exceeds available data");
            }
            // start of the following entry, whatever the struct type
            int nextIndex = index + structLength;
            if (structId == 1) {
                if (structLength < 6) {
                    throw new IllegalArgumentException("Errors in the lengths of the RegCert lengths of struct 1");
                }
                int numCerts = ((int) regCertData[index + 2] & 0xFF) << 8;
                numCerts = numCerts + (regCertData[index + 3] & 0xFF);
                int certListSize = ((int) regCertData[index + 4] & 0xFF) << 8;
                certListSize = certListSize + (regCertData[index + 5] & 0xFF);
                // The body is two version bytes, a two-byte count, a two-byte list size and two
                // bytes per certification: a struct length of 10 with 2 certifications and a list
                // size of 4 passes both checks, since 4 + 6 = 10 and 2 * 2 = 4.
                if (certListSize + 6 != structLength) {
                    throw new IllegalArgumentException("Errors in the lengths of the RegCert lengths of struct 1");
                }
                if (numCerts *2 != certListSize) {
                    throw new IllegalArgumentException("Errors in the number of certifications specified in struct 1");
                }
                // Version bytes 1 and 5 give the string "1.5".
                continuaVersion = Integer.toString((int) regCertData[index] & 0xFF) + "." + Integer.toString((int) regCertData[index + 1] & 0xFF);
                index = index + 6;
                for (int j = 0; j < numCerts; j++) {
                    int certData = ((int) regCertData[index++] & 0xFF) << 8;
                    certData = certData + (regCertData[index++] & 0xFF);
                    phdCertifications.add(certData);
                }
            }
            else if (structId == 2) {
                if (structLength < 2) {
                    throw new IllegalArgumentException("Errors in the lengths of the RegCert lengths of struct 2");
                }
                regulationStatus = ((int) regCertData[index++] & 0xFF) << 8;
                regulationStatus = regulationStatus + (regCertData[index++] & 0xFF);
                // Regulated means the top bit is clear: status 0x8000 gives false, 0x0000 gives
                // true.
                isRegulated = (regulationStatus & 0x8000) != 0x8000;
            }
            // Jumping to nextIndex skips any bytes past the fields read and any Continua struct id
            // other than 1 or 2.
            index = nextIndex;
        }
    }

    public boolean isContinua(){
        return authBody == AuthBody.AUTH_BODY_CONTINUA;
    }

    public AuthBody getAuthBody() {
        return authBody;
    }

    public String getContinuaVersion(){
        return continuaVersion;
    }

    public List<Integer> getPhdCertifications() {
        return phdCertifications;
    }

    public int getRegulationStatus() {
        return regulationStatus;
    }

    public boolean isRegulated() {
        return isRegulated;
    }
}
