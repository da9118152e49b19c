/*
 * Supplies the table name, the SMS message type and the address prefix that the database message
 * store base uses for SMS.
 */
package cl.renvetor.messages;

import com.jalvatra.messages.Message;

public class SmsRepository extends DbMessageRepository {
    
    @Override
    protected String getTableName() {
        return "messages";
    }

    @Override
    protected int getMessagesType() {
        return Message.Type.SMS;
    }

    @Override
    protected String getAddressPrefix() {
        return "sip";
    }
}
