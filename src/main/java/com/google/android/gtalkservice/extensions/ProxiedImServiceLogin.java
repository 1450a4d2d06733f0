/*
 * Abstract base for a SET IQ that logs in to a proxied IM service. Subclasses supply the
 * namespace. It builds a bind element holding the screen name, the password and an enable flag.
 * The protobuf form does not map fields; it carries that same XML text as a string in a RAW_XML
 * extension.
 */
package com.google.android.gtalkservice.extensions;

import android.text.TextUtils;

import com.google.android.gtalkservice.proto.Extension;
import com.google.android.gtalkservice.proto.ExtensionProtoBufTag;
import com.google.android.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.common.io.protocol.ProtoBuf;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public abstract class ProxiedImServiceLogin extends IQ {

    /**
     * This constant is the element name that carries mIsLogin as "true" or "false".
     */
    public static final String LOGIN = "enable";
    public static final String BIND = "bind";
    public static final String SCREEN_NAME = "screenname";
    public static final String PASSWORD = "password";

    abstract public String getNameSpace();
    
    abstract public String getNameSpacePrefix();
    
    private String mUsername;
    private String mPassword;
    private boolean mIsLogin;
    
    /**
     * Every instance is a SET IQ; the constructor sets the type before any field.
     */
    public ProxiedImServiceLogin() {
        setType(Type.SET);
    }
    
    public String getUsername() {
        return mUsername;
    }
    
    public void setUsername(String username) {
        mUsername = username;
    }
    
    public String getPassword() {
        return mPassword;
    }
    
    public void setPassword(String password) {
        mPassword = password;
    }
    
    public boolean getIsLogin() {
        return mIsLogin;
    }
    
    public void setIsLogin(boolean isLogin) {
        mIsLogin  = isLogin;
    }
    
    /**
     * The username and password go through escapeForXML, but the namespace from getNameSpace is
     * inserted as given. Example: namespace "ns", user "u", password "p" and login true give <bind
     * xmlns="ns"><screenname>u</screenname><password>p</password><enable>true</enable></bind>.
     */
    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append('<').append(BIND);
        buf.append(" xmlns")
           .append("=\"").append(getNameSpace()).append("\">");
        buf.append('<').append(SCREEN_NAME).append('>').append(StringUtils.escapeForXML(mUsername));
        buf.append("</").append(SCREEN_NAME).append('>');
        buf.append('<').append(PASSWORD).append('>').append(StringUtils.escapeForXML(mPassword));
        buf.append("</").append(PASSWORD).append('>');
        buf.append('<').append(LOGIN).append('>');
        buf.append((mIsLogin == true)? "true" : "false");
        buf.append("</").append(LOGIN).append('>');
        buf.append("</").append(BIND).append('>');
        return buf.toString();
    }
    
    @Override
    protected ProtoBuf getExtensionProtoBuf() {
        // The XML is carried as a string inside a generic extension with id 0.
        String xml = getChildElementXML();
        // An empty XML string produces null instead of an extension.
        if (TextUtils.isEmpty(xml)) {
            return null;
        }
        ProtoBuf extension = new ProtoBuf(GtalkCoreMessageTypes.EXTENSION);
        // The raw XML goes into Extension.DATA as a string, not as a nested protobuf.
        extension.setInt(Extension.ID, ExtensionProtoBufTag.RAW_XML);
        extension.setString(Extension.DATA, xml);
        return extension;
    }
}
