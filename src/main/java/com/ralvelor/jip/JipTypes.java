/*
 * Enumerations shared by the JIP code: variable types, access modes, security modes, reply status
 * codes and per-request message flags.
 */
package com.ralvelor.jip;

public class JipTypes {

    public enum VariableType {

        UINT8,
        UINT16,
        UINT32,
        UINT64,
        INT8,
        INT16,
        INT32,
        INT64,
        FLOAT,
        DOUBLE,
        BLOB,
        STRING,
        /**
         * Only TABLE_BLOB reports isTable true; every other constant uses the no-argument
         * constructor, which passes false.
         */
        TABLE_BLOB(true);

        private boolean table;

        VariableType() {
            this(false);
        }

        VariableType(boolean table) {
            this.table = table;
        }

        public boolean isTable() {
            return table;
        }
    };

    public enum Access {

        READ_ONLY,
        READ_WRITE,
        CONST
    };

    public enum Security {

        NONE
    };

    public enum Status {

        SUCCESS,
        TIMEOUT,
        BAD_MODULE_INDEX,
        BAD_VARIABLE_INDEX,
        ACCESS_NOT_ALLOWED,
        BAD_BUFFER_SIZE,
        WRONG_TYPE,
        VALUE_REJECTED,
        /**
         * JIPImpl.throwIfError accepts DISABLED like SUCCESS; every other status throws JipError.
         */
        DISABLED,
        ERROR
    };

    /**
     * CommandHandler fixes the timeout when a message is queued and decides the stay-awake bit
     * when it is encoded.
     */
    public enum MessageFlag {
        /**
         * Use the long sleeping device timeout
         */
        USE_SLEEPING_DEVICE_TIMEOUT,

        /**
         * Signal in the header that the device should stay awake longer
         */
        REQUEST_STAY_AWAKE
    }
}
