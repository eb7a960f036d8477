package krc.itv.auth;

/**
 * Builds a User-Agent string of the form "lib (os; app; lang) hw".
 */
public class UserAgentHelper {

    private boolean brackets = false;

    private String hw;
    private String os;
    private String app;
    private String lang;
    private String lib;

    /**
     *
     * @param lib ex: AppLib/1.0.0
     * @param os ex: Android 6.0.0
     * @param app package name and version name
     * @param lang ex: en
     * @param hw ex: LG G4
     */
    public UserAgentHelper(String lib, String os, String app, String lang, String hw){
        this.hw = hw;
        this.os = os;
        this.app = app;
        this.lang = lang;
        this.lib = lib;
    }

    /**
     * With all parts set this gives "AppLib/1.0.0 (Android 6.0.0; pkg/1.2; en) LG G4". Null parts
     * are left out, and with only lib set the result is just "AppLib/1.0.0".
     */
    public String getUserAgent(){
        StringBuilder sb = new StringBuilder();
        brackets = false;

        sb.append(lib);

        if(os != null){
            checkBrackets(sb);
            sb.append(os);
            sb.append("; ");
        }

        if(app != null){
            checkBrackets(sb);
            sb.append(app);
            sb.append("; ");
        }

        if(lang != null){
            checkBrackets(sb);
            sb.append(lang);
        }

        if(brackets)
            // close ()
            sb.append(")");

        if(hw != null){
            sb.append(" ");
            sb.append(hw);
            sb.append("");
        }

        return sb.toString();
    }

    /**
     * The "(" is added only before the first present os, app or lang part. The brackets flag later
     * decides whether ")" is added.
     */
    private void checkBrackets(StringBuilder sb) {
        if (!brackets) {
            // open (
            sb.append(" (");
            brackets = true;
        }
    }
}
