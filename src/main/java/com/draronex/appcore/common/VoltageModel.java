/*
 * Holds a set of voltage readings (per-pin shorts and an optional vehicle voltage), a selection
 * flag and the two chCanH/chCanL channel indexes.
 */
package com.draronex.appcore.common;

public class VoltageModel {

    public Voltage voltage;
    public boolean selectRes;//是否选中
    public int chCanHIndex;
    public int chCanLIndex;


    public static class Voltage {
        private short[] pinVoltage;
        /**
         * Boxed Short, so null means no vehicle voltage was recorded, unlike a reading of 0.
         */
        private Short vehicleVoltage;

        public short[] getPinVoltage() {
            return pinVoltage;
        }

        public void setPinVoltage(short[] pinVoltage) {
            this.pinVoltage = pinVoltage;
        }

        public Short getVehicleVoltage() {
            return vehicleVoltage;
        }

        public void setVehicleVoltage(Short vehicleVoltage) {
            this.vehicleVoltage = vehicleVoltage;
        }
    }
}
