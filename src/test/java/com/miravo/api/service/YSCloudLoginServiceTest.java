/*
 * Checks how YSCloudLoginService reads the cloud login's answer. parseLoginResponse must decide
 * success from several code and success fields. It takes the user from data, data.data, Result or
 * the root, and builds tenants and identities from whichever of several key spellings are present.
 * extractFailMessage turns a failed answer into a message. The parse helper always passes
 * YS_Core4, which each parsed tenant must carry as its ysCode.
 */
package com.miravo.api.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.miravo.vo.LoginBean;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules by which the cloud login's answer is read (YSCloudLoginService.parseLoginResponse, extractFailMessage). */
@RunWith(RobolectricTestRunner.class)
public class YSCloudLoginServiceTest {

    /**
     * A user id and one tenant, spliced into each answer so that only the success fields differ
     * between cases.
     */
    private static final String USER = "\"userId\":\"u1\",\"tenantList\":[{\"tenantId\":\"t1\"}]";

    private static LoginBean.DataBean parse(String json) {
        return YSCloudLoginService.parseLoginResponse(json, "YS_Core4");
    }

    @Test
    public void successCodesAndFailureMessages() {
        assertNotNull(parse("{\"code\":\"200\"," + USER + "}"));
        // The key's case and the spaces around the code do not matter; " 0 " counts as success.
        assertNotNull(parse("{\"Code\":\" 0 \"," + USER + "}"));
        assertNotNull(parse("{\"code\":0," + USER + "}"));
        assertNotNull(parse("{\"code\":\"000\"," + USER + "}"));
        // A success of "true" wins over a failing code of 500, whereas a success of 1 alone is not
        // enough.
        assertNotNull(parse("{\"success\":\"true\",\"code\":\"500\"," + USER + "}"));
        assertNull(parse("{\"success\":1," + USER + "}"));
        assertNull(parse("{" + USER + "}"));
        assertNull(parse("{\"code\":\"401\",\"message\":\"密码错误\"," + USER + "}"));
        assertNull(parse("not json"));
        // A success code whose data holds an empty tenantList and no userId still gives null.
        assertNull(parse("{\"code\":\"200\",\"data\":{\"tenantList\":[]}}"));

        // An empty message falls back to msg. Without any message the text names the code, and a
        // missing code is shown as null.
        assertEquals("密码错误", YSCloudLoginService.extractFailMessage("{\"code\":\"401\",\"message\":\"\",\"msg\":\"密码错误\"}"));
        assertEquals("登录失败，错误码：500", YSCloudLoginService.extractFailMessage("{\"code\":500}"));
        assertEquals("登录失败，错误码：null", YSCloudLoginService.extractFailMessage("{}"));
        assertNull(YSCloudLoginService.extractFailMessage("{\"code\":\"200\",\"message\":\"ok\"}"));
    }

    @Test
    public void payloadIsDataOrDataDataOrTheRoot() {
        // data.data is used when it carries tenants (here under the key tenants), so its userId
        // inner wins over outer.
        LoginBean.DataBean inner = parse("{\"code\":\"200\",\"data\":{\"userId\":\"outer\",\"data\":{\"userId\":\"inner\","
                + "\"tenants\":[{\"tenantId\":\"t1\"}]}}}");
        assertEquals("inner", inner.getUserId());

        // With an empty tenant list inside, the outer data object is used instead and its tenant
        // list is empty, not null.
        LoginBean.DataBean outer = parse("{\"code\":\"200\",\"data\":{\"userId\":\"outer\",\"data\":{\"userId\":\"inner\",\"tenantList\":[]}}}");
        assertEquals("outer", outer.getUserId());
        assertEquals(0, outer.getTenantList().size());

        // A data value that is not an object makes the parser read Result. The numeric user_id 7
        // becomes "7", yhtUserId becomes the open id, and the root tenantlist uses id and
        // tenant_name.
        LoginBean.DataBean result = parse("{\"code\":\"200\",\"data\":\"x\",\"Result\":{\"userInfo\":{\"user_id\":7,\"name\":\"张三\"},"
                + "\"yhtUserId\":\"y9\"},\"tenantlist\":[{\"id\":\"t2\",\"tenant_name\":\"二号\"}]}");
        assertEquals("7", result.getUserId());
        assertEquals("张三", result.getUserName());
        assertEquals("y9", result.getOpenId());
        assertEquals("t2", result.getTenantList().get(0).getTenantId());
        assertEquals("二号", result.getTenantList().get(0).getTenantName());

        // With no data at all, lower-case userid and openid are read from the root.
        LoginBean.DataBean root = parse("{\"success\":true,\"userid\":\"r1\",\"openid\":\"o1\"}");
        assertEquals("r1", root.getUserId());
        assertEquals("o1", root.getOpenId());
    }

    @Test
    public void tenantsAndIdentitiesFallBack() {
        // Of six tenantList entries, the string "x" and the one without a tenant id are dropped,
        // leaving t1 to t4. The id of t2 is not taken as its tenant id.
        LoginBean.DataBean bean = parse("{\"code\":\"200\",\"data\":{\"userId\":\"u1\","
                + "\"businessInfo\":{\"tenantId\":\"t4\",\"identityId\":\"bi4\",\"userType\":3},"
                + "\"tenantList\":[\"x\",{\"tenantName\":\"no id\"},"
                + "{\"tenantId\":\"t1\",\"identityList\":[{\"userType\":1},{\"identityid\":\"i1\",\"userType\":\"abc\",\"usertype\":2}]},"
                + "{\"tenantId\":\"t2\",\"id\":\"ignored\",\"yxyId\":\"flat2\",\"user_type\":5},"
                + "{\"tenantId\":\"t3\"},"
                + "{\"tenantId\":\"t4\",\"identityList\":[{\"userType\":1}]}]}}");
        List<LoginBean.DataBean.TenantListBean> tenants = bean.getTenantList();
        assertEquals(4, tenants.size());
        assertEquals("t1", tenants.get(0).getTenantId());
        assertEquals("YS_Core4", tenants.get(0).getYsCode());
        // An identity without an identityid is dropped. The one that remains has the non-numeric
        // userType "abc", which reads as 0 even though usertype holds 2.
        assertEquals(1, tenants.get(0).getIdentityList().size());
        assertEquals("i1", tenants.get(0).getIdentityList().get(0).getYxyId());
        assertEquals(0, tenants.get(0).getIdentityList().get(0).getUserType());
        // A tenant without an identityList gets one identity from its own yxyId and user_type.
        assertEquals("flat2", tenants.get(1).getIdentityList().get(0).getYxyId());
        assertEquals(5, tenants.get(1).getIdentityList().get(0).getUserType());
        // A tenant with neither identities nor flat fields gets an empty list.
        assertEquals(0, tenants.get(2).getIdentityList().size());
        // t4's only listed identity has no id, so it comes from businessInfo, whose tenantId
        // matches: bi4 with user type 3.
        assertEquals("bi4", tenants.get(3).getIdentityList().get(0).getYxyId());
        assertEquals(3, tenants.get(3).getIdentityList().get(0).getUserType());
    }
}
