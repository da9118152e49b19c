/*
 * Adapts a library VCard to the app's XmppVCard by passing each getter through to the wrapped
 * card. It also provides static converters between the app's integer phone and address type
 * constants and the string type names the library getters expect. The phone and address getters
 * convert the int first. When no case matches, the converter yields null, and the getter returns
 * an empty string without querying the card.
 */
package cl.renvetor.service.xmpp.connection.asmack;

import cl.renvetor.service.xmpp.XmppVCard;

import org.jivesoftware.smackx.packet.VCard;

public class AsmackXmppVCard extends XmppVCard
{
    /**
     * The card every getter reads. It is only assigned in the constructor, with no null check, so
     * a null card makes each getter throw NullPointerException.
     */
    private VCard mVCard;
    
    public AsmackXmppVCard(VCard vCard)
    {
        mVCard = vCard;
    }
    
    /**
     * Example: ADDRESS_COUNTRY becomes "CTRY" before the lookup, while an int with no case returns
     * "" without calling the library.
     */
    @Override
    public String getAddressFieldHome(int type) {
        String asmackType = convertToAsmackAddressType(type);
        return asmackType != null ? mVCard.getAddressFieldHome(asmackType) : "";
    }
    
    /**
     * Uses the same conversion and empty-string fallback as the home variant, but reads the work
     * address.
     */
    @Override
    public String getAddressFieldWork(int type) {
        String asmackType = convertToAsmackAddressType(type);
        return asmackType != null ? mVCard.getAddressFieldWork(asmackType) : "";
    }
    
    @Override
    public byte[] getAvatar()
    {
        return mVCard.getAvatar();
    }
    
    @Override
    public String getAvatarHash()
    {
        return mVCard.getAvatarHash();
    }
    
    @Override
    public String getEmailHome()
    {
        return mVCard.getEmailHome();
    }
    
    @Override
    public String getEmailWork()
    {
        return mVCard.getEmailWork();
    }
    
    @Override
    public String getJid()
    {
        return mVCard.getJabberId();
    }
    
    @Override
    public String getFirstName()
    {
        return mVCard.getFirstName();
    }
    
    @Override
    public String getLastName()
    {
        return mVCard.getLastName();
    }
    
    @Override
    public String getMiddleName()
    {
        return mVCard.getMiddleName();
    }
    
    @Override
    public String getNickName()
    {
        return mVCard.getNickName();
    }
    
    /**
     * Any int other than the five phone constants returns "" with no library call.
     */
    @Override
    public String getPhoneHome(int type)
    {
        String asmackType = convertToAsmackPhoneType(type);
        return asmackType != null ? mVCard.getPhoneHome(asmackType) : "";
    }
    
    @Override
    public String getPhoneWork(int type)
    {
        String asmackType = convertToAsmackPhoneType(type);
        return asmackType != null ? mVCard.getPhoneWork(asmackType) : "";
    }
    
    
    // Phone types: 1 voice, 2 fax, 3 pager, 4 msg, 5 cell, 0 not specified
    public static String convertToAsmackPhoneType(int type)
    {
        // Returns null, not an empty string, for an unmatched int; getPhoneHome and getPhoneWork
        // depend on that null to skip the lookup.
        String asmackType;
        switch(type)
        {
            case XmppVCard.PHONE_TYPE_CELL:
                asmackType = "CELL";
                break;
            case XmppVCard.PHONE_TYPE_FAX:
                asmackType = "FAX";
                break;
            case XmppVCard.PHONE_TYPE_MSG:
                asmackType = "MSG";
                break;
            case XmppVCard.PHONE_TYPE_PAGER:
                asmackType = "PAGER";
                break;
            case XmppVCard.PHONE_TYPE_VOICE:
                asmackType = "VOICE";
                break;
            default:
                asmackType = null;
        }
        
        return asmackType;
    }
    
    /**
     * Matching is exact and case-sensitive. "cell" or null falls through to PHONE_TYPE_INVALID,
     * and calling equals on the literal keeps a null argument from throwing.
     */
    public static int convertFromAsmackPhoneType(String asmackType)
    {
        int type;
        if(  "VOICE".equals(asmackType))
            type = XmppVCard.PHONE_TYPE_VOICE;
        else if(  "FAX".equals(asmackType))
            type = XmppVCard.PHONE_TYPE_FAX;
        else if(  "PAGER".equals(asmackType))
            type = XmppVCard.PHONE_TYPE_PAGER;
        else if(  "MSG".equals(asmackType))
            type = XmppVCard.PHONE_TYPE_MSG;
        else if(  "CELL".equals(asmackType))
            type = XmppVCard.PHONE_TYPE_CELL;
        else
            type = XmppVCard.PHONE_TYPE_INVALID;
        
        return type;
    }
    
    
    // Address types: 1 country, 2 locality, 3 street, 0 not specified
    public static String convertToAsmackAddressType(int type)
    {
        // The country case emits "CTRY", and convertFromAsmackAddressType accepts only "CTRY"
        // back, so the two converters round-trip for the three address constants.
        String asmackType;
        switch(type)
        {
            case XmppVCard.ADDRESS_STREET:
                asmackType = "STREET";
                break;
            case XmppVCard.ADDRESS_LOCALITY:
                asmackType = "LOCALITY";
                break;
            case XmppVCard.ADDRESS_COUNTRY:
                asmackType = "CTRY";
                break;        
            default:
                asmackType = null;
        }
        
        return asmackType;
    }
    
    /**
     * Uses the same exact, null-tolerant matching as the phone converter; any other string, null
     * included, gives ADDRESS_TYPE_INVALID.
     */
    public static int convertFromAsmackAddressType(String asmackType)
    {
        int type;
        if(  "CTRY".equals(asmackType))
            type = XmppVCard.ADDRESS_COUNTRY;
        else if( "LOCALITY".equals( asmackType))
            type = XmppVCard.ADDRESS_LOCALITY;
        else if( "STREET".equals( asmackType))
            type = XmppVCard.ADDRESS_STREET;
        else
            type = XmppVCard.ADDRESS_TYPE_INVALID;
        
        return type;
    }
}
