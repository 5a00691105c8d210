/*
 * Mirrors the nested shape of a cloud login response. It holds a result code and message at the
 * top and a data object below them. That object carries the user, two tenant lists, business info
 * and user info, and each tenant carries its own identity list. Every class in the tree implements
 * Serializable, so the whole result can be serialized as one object graph, and a new nested type
 * added to it must implement Serializable too. Some nested fields have getters but no setters
 * here, so they can only be filled by code that assigns the fields directly.
 */
package com.miravo.vo;

import java.io.Serializable;
import java.util.List;

/**
 * 云登录结果：用户、租户及租户下的身份
 */
public class LoginBean implements Serializable {

    /**
     * A primitive int, so a result that never sets it reads as 0 rather than null.
     */
    private int code;
    private String message;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean implements Serializable {

        private String userId;
        private String userName;
        private String openId;
        /**
         * tenantList and tenants are separate fields of the same element type. Neither is derived
         * from the other, so a reader must check which one was filled.
         */
        private List<TenantListBean> tenantList;
        /**
         * Only tenantList has a setter, so this list is never filled through a setter call.
         */
        private List<TenantListBean> tenants;
        /**
         * businessInfo and userInfo have no setters in this class.
         */
        private BusinessInfoBean businessInfo;
        private UserInfoBean userInfo;

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getOpenId() {
            return openId;
        }

        public void setOpenId(String openId) {
            this.openId = openId;
        }

        public List<TenantListBean> getTenantList() {
            return tenantList;
        }

        public void setTenantList(List<TenantListBean> tenantList) {
            this.tenantList = tenantList;
        }

        public List<TenantListBean> getTenants() {
            return tenants;
        }

        public BusinessInfoBean getBusinessInfo() {
            return businessInfo;
        }

        public UserInfoBean getUserInfo() {
            return userInfo;
        }

        /**
         * Carries only an identityId, readable but with no setter.
         */
        public static class BusinessInfoBean implements Serializable {

            private String identityId;

            public String getIdentityId() {
                return identityId;
            }
        }

        /**
         * Keeps its own userId and userName, separate from the ones on DataBean. The class does
         * not keep the two pairs in sync.
         */
        public static class UserInfoBean implements Serializable {

            private String userId;
            private String userName;

            public String getUserId() {
                return userId;
            }

            public String getUserName() {
                return userName;
            }
        }

        /**
         * One tenant of the user. Its identityId has only a getter, while the other fields and the
         * identity list can also be set.
         */
        public static class TenantListBean implements Serializable {

            private String tenantId;
            private String tenantName;
            private String ysCode;
            private String identityId;
            private String gatewayUrl;
            private List<IdentityListBean> identityList;

            public String getTenantId() {
                return tenantId;
            }

            public void setTenantId(String tenantId) {
                this.tenantId = tenantId;
            }

            public String getTenantName() {
                return tenantName;
            }

            public void setTenantName(String tenantName) {
                this.tenantName = tenantName;
            }

            public String getYsCode() {
                return ysCode;
            }

            public void setYsCode(String ysCode) {
                this.ysCode = ysCode;
            }

            public String getIdentityId() {
                return identityId;
            }

            public String getGatewayUrl() {
                return gatewayUrl;
            }

            public void setGatewayUrl(String gatewayUrl) {
                this.gatewayUrl = gatewayUrl;
            }

            public List<IdentityListBean> getIdentityList() {
                return identityList;
            }

            public void setIdentityList(List<IdentityListBean> identityList) {
                this.identityList = identityList;
            }

            public static class IdentityListBean implements Serializable {

                private String yxyId;
                /**
                 * A primitive int, so an identity that never sets it reads as 0.
                 */
                private int userType;

                public String getYxyId() {
                    return yxyId;
                }

                public void setYxyId(String yxyId) {
                    this.yxyId = yxyId;
                }

                public int getUserType() {
                    return userType;
                }

                public void setUserType(int userType) {
                    this.userType = userType;
                }
            }
        }
    }
}
