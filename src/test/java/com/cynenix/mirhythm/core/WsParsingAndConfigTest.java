/*
 * Checks three things: that SoapXmlParser fills one WSResponseBean from a reply's root elements
 * and one UserBean from each row element, that a field it cannot convert ends in
 * ParseXMLException, and that GlobalConfig serves the settings whose web-service address
 * PreferenceUtil takes up. Each test builds its own parser for the bean class it needs.
 */
package com.cynenix.mirhythm.core;

import com.cynenix.mirhythm.bean.UserBean;
import com.cynenix.mirhythm.bean.WSResponseBean;
import com.cynenix.mirhythm.connection.net.ws.connect.SoapXmlParser;
import com.cynenix.mirhythm.exception.ParseXMLException;
import com.cynenix.mirhythm.greendao.User;
import com.cynenix.mirhythm.util.PreferenceUtil;
import com.cynenix.mirhythm.util.log.GlobalConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.*;

/** The reply payload parser (one bean per root, one per row) and the settings file. */
@RunWith(RobolectricTestRunner.class)
public class WsParsingAndConfigTest {

    @Test
    public void rootPayloadFillsOneBean() throws Exception {
        // The unknown x element is passed over: the root still yields exactly one bean, and type
        // is converted from text to a number.
        List<WSResponseBean> beans = new SoapXmlParser<WSResponseBean>(WSResponseBean.class).parseXMLToEntity(
                "<root><code>0</code><ftpip>127.0.0.1</ftpip><ftppwd>[secret]</ftppwd><type>3</type><x>y</x></root>");
        assertEquals(1, beans.size());
        assertEquals(3, beans.get(0).getType());
        // The payload wraps the password in square brackets and the getter returns it without
        // them; reading it twice must give the same value.
        assertEquals("secret", beans.get(0).getFTP().getFtppwd());
        assertEquals("secret", beans.get(0).getFTP().getFtppwd()); // a second upload or download
    }

    @Test
    public void rowsFillOneBeanEach() throws Exception {
        // parseXMLToEntrys makes one bean per row element; the code element beside the rows is not
        // turned into a bean.
        List<UserBean> users = new SoapXmlParser<UserBean>(UserBean.class).parseXMLToEntrys(
                "<root><code>0</code><row><patientname>Li Ming</patientname><sex>F</sex><age>35</age>"
                        + "<height>170</height><weight></weight></row><row><patientname>Wang Fang</patientname></row></root>");
        assertEquals(2, users.size());
        User li = users.get(0).getUser();
        // The age text lands in the birthday field unchanged, the empty weight element becomes 0,
        // and sex F maps to byte 1.
        assertEquals("35", li.getMPatientBirthday());
        assertEquals(Integer.valueOf(170), li.getMPatientHeight());
        assertEquals(Integer.valueOf(0), li.getMPatientWeight());
        assertEquals(Byte.valueOf((byte) 1), li.getMPatientSex());
        // The second row carries only a name, so missing elements still leave a bean to read.
        assertEquals("Wang Fang", users.get(1).getUser().getMPatientName());
    }

    @Test(expected = ParseXMLException.class)
    public void badNumberIsAParseError() throws Exception {
        // The code element needs a number, so the text x makes the parser throw rather than fall
        // back to a default.
        new SoapXmlParser<WSResponseBean>(WSResponseBean.class).parseXMLToEntity("<root><code>x</code></root>");
    }

    @Test
    public void settingsComeFromGlobalConfigXml() {
        assertEquals("http://127.0.0.1:8687", GlobalConfig.getConfig("PAY_URL"));
        // An unknown key gives null, not an empty string.
        assertNull(GlobalConfig.getConfig("NO_SUCH_KEY"));
        // the first start stores WS_URL as the web-service address
        assertEquals(GlobalConfig.getConfig("WS_URL"), PreferenceUtil.getInstance().getWebAddress());
        // The stored web address has no scheme, unlike the PAY_URL value above.
        assertEquals("127.0.0.1:8687", PreferenceUtil.getInstance().getWebAddress());
    }
}
