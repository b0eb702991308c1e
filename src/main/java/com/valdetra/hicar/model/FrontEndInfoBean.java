/*
 * Mutable data holder with nested beans for car, central control and voice details, plus two
 * string fields. Every getter returns the field as stored and every setter assigns without checks,
 * so nothing is copied or validated. An unset object or string reads as null and an unset count
 * reads as 0.
 */
package com.valdetra.hicar.model;

public final class FrontEndInfoBean {
    /**
     * Null until setCar is called; the setter keeps the passed reference, so later changes to that
     * CarBean show through getCar.
     */
    private CarBean car;
    private CentralControlBean centralControl;
    /**
     * A plain String, not an Android Intent, and no format is enforced.
     */
    private String intent;
    private VoiceBean voice;
    private String wakeType;

    /**
     * Brand, date and manufacturer strings plus two counts, each settable on its own.
     */
    public static final class CarBean {
        private String brand;
        /**
         * The date is kept as a String, with no parsing or format check here.
         */
        private String date;
        private String manufacturer;
        /**
         * Primitive int, so a count that was never set reads as 0 and cannot be told from a real
         * zero; the same holds for speakerNumber.
         */
        private int micNumber;
        private int speakerNumber;

        public final String getBrand() {
            return this.brand;
        }

        public final String getDate() {
            return this.date;
        }

        public final String getManufacturer() {
            return this.manufacturer;
        }

        public final int getMicNumber() {
            return this.micNumber;
        }

        public final int getSpeakerNumber() {
            return this.speakerNumber;
        }

        public final void setBrand(String brand) {
            this.brand = brand;
        }

        public final void setDate(String date) {
            this.date = date;
        }

        public final void setManufacturer(String manufacturer) {
            this.manufacturer = manufacturer;
        }

        public final void setMicNumber(int micNumber) {
            this.micNumber = micNumber;
        }

        public final void setSpeakerNumber(int speakerNumber) {
            this.speakerNumber = speakerNumber;
        }
    }

    /**
     * Only a vendor name and a version string, both null until set.
     */
    public static final class CentralControlBean {
        private String vendorName;
        private String version;

        public final String getVendorName() {
            return this.vendorName;
        }

        public final String getVersion() {
            return this.version;
        }

        public final void setVendorName(String vendorName) {
            this.vendorName = vendorName;
        }

        public final void setVersion(String version) {
            this.version = version;
        }
    }

    /**
     * Five independent strings, none checked against another, so hotWord and wakeWord may hold any
     * value, including null.
     */
    public static final class VoiceBean {
        private String hotWord;
        private String infoToVendorCloud;
        private String vendorName;
        private String version;
        private String wakeWord;

        public final String getHotWord() {
            return this.hotWord;
        }

        public final String getInfoToVendorCloud() {
            return this.infoToVendorCloud;
        }

        public final String getVendorName() {
            return this.vendorName;
        }

        public final String getVersion() {
            return this.version;
        }

        public final String getWakeWord() {
            return this.wakeWord;
        }

        public final void setHotWord(String hotWord) {
            this.hotWord = hotWord;
        }

        public final void setInfoToVendorCloud(String infoToVendorCloud) {
            this.infoToVendorCloud = infoToVendorCloud;
        }

        public final void setVendorName(String vendorName) {
            this.vendorName = vendorName;
        }

        public final void setVersion(String version) {
            this.version = version;
        }

        public final void setWakeWord(String wakeWord) {
            this.wakeWord = wakeWord;
        }
    }

    public final CarBean getCar() {
        return this.car;
    }

    public final CentralControlBean getCentralControl() {
        return this.centralControl;
    }

    public final String getIntent() {
        return this.intent;
    }

    public final VoiceBean getVoice() {
        return this.voice;
    }

    public final String getWakeType() {
        return this.wakeType;
    }

    /**
     * Accepts null, which clears the car reference.
     */
    public final void setCar(CarBean car) {
        this.car = car;
    }

    public final void setCentralControl(CentralControlBean centralControl) {
        this.centralControl = centralControl;
    }

    public final void setIntent(String intent) {
        this.intent = intent;
    }

    public final void setVoice(VoiceBean voice) {
        this.voice = voice;
    }

    public final void setWakeType(String wakeType) {
        this.wakeType = wakeType;
    }
}
