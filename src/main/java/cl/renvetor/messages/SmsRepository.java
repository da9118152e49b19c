package cl.renvetor.messages;

public class SmsRepository extends DbMessageRepository {
    
    @Override
    protected String getTableName() {
        return "messages";
    }

    @Override
    protected int getMessagesType() {
        // MessagesRepository routes type 0 to this store.
        return 0;
    }

    @Override
    protected String getAddressPrefix() {
        return "sip";
    }
}
