/*
 * Models a result envelope: a code, a message of any shape and separate success and failure flags,
 * wrapped around a ResultDataBean that pairs a PageInfoBean of paging numbers with a list of
 * PartListBean part records. Every class is a plain mutable holder with a getter and setter per
 * field. Nothing validates, computes or links values, so each field holds what was last set or the
 * Java default of null, 0 or false. Many part fields are typed Object or List<?>, so their
 * contents must be inspected before use.
 */
package com.peldatix.entity;

import java.util.List;

/**
 * 博世数据对象
 */
public class EntityBosh {

    /**
     * Kept as text; nothing here parses it or compares it against known codes.
     */
    private String resultCode;
    /**
     * Typed Object so that a message of any shape, or null, can be stored; toString renders it
     * with the message's own toString.
     */
    private Object resultMsg;
    private ResultDataBean resultData;
    /**
     * success and failure are independent fields. Setting one never changes the other, so both may
     * be true, or both false, at the same time.
     */
    private boolean success;
    private boolean failure;

    /**
     * Builds the text by concatenation, so null fields print as null and never throw. resultData
     * prints in the default Object form because ResultDataBean defines no toString, so page
     * numbers and parts do not appear. Example: a new instance prints
     * EntityBosh{resultCode='null', resultMsg=null, resultData=null, success=false,
     * failure=false}.
     */
    @Override
    public String toString() {
        return "EntityBosh{" +
                "resultCode='" + resultCode + '\'' +
                ", resultMsg=" + resultMsg +
                ", resultData=" + resultData +
                ", success=" + success +
                ", failure=" + failure +
                '}';
    }

    public String getResultCode() {
        return resultCode;
    }

    /**
     * Any string, including null or empty, is stored as is.
     */
    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public Object getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(Object resultMsg) {
        this.resultMsg = resultMsg;
    }

    public ResultDataBean getResultData() {
        return resultData;
    }

    public void setResultData(ResultDataBean resultData) {
        this.resultData = resultData;
    }

    /**
     * Reads only the success field; failure is not consulted.
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * Sets only success; failure keeps its previous value.
     */
    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isFailure() {
        return failure;
    }

    public void setFailure(boolean failure) {
        this.failure = failure;
    }

    /**
     * Payload of the envelope: paging numbers next to a list of part records. No code here relates
     * the list size to those numbers.
     */
    public static class ResultDataBean {

        private PageInfoBean pageInfo;
        private List<PartListBean> partList;

        public PageInfoBean getPageInfo() {
            return pageInfo;
        }

        /**
         * Stores the reference as given, without copying; null is accepted.
         */
        public void setPageInfo(PageInfoBean pageInfo) {
            this.pageInfo = pageInfo;
        }

        /**
         * Returns the stored list itself, not a copy, so edits made through it change this object.
         * Returns null when the list was never set.
         */
        public List<PartListBean> getPartList() {
            return partList;
        }

        /**
         * Keeps the caller's reference, so later changes to that list show here.
         */
        public void setPartList(List<PartListBean> partList) {
            this.partList = partList;
        }

        /**
         * All three counters are ints that read 0 when never set, which cannot be told apart from
         * a real 0.
         */
        public static class PageInfoBean {

            /**
             * No check ties curPage to totalPages or totalPages to totalCounts; each is stored
             * exactly as given.
             */
            private int curPage;
            private int totalPages;
            private int totalCounts;

            public int getCurPage() {
                return curPage;
            }

            public void setCurPage(int curPage) {
                this.curPage = curPage;
            }

            public int getTotalPages() {
                return totalPages;
            }

            public void setTotalPages(int totalPages) {
                this.totalPages = totalPages;
            }

            public int getTotalCounts() {
                return totalCounts;
            }

            public void setTotalCounts(int totalCounts) {
                this.totalCounts = totalCounts;
            }
        }

        /**
         * One part record. String, Object and List fields start as null, and int and long fields
         * as 0. No field is derived from another, and no value is checked before it is stored.
         */
        public static class PartListBean {

            private String partId;
            /**
             * boschMaintain, dspOrder, activeStatus and updateVer are ints, so an unset value
             * reads as 0, the same as a real 0.
             */
            private int boschMaintain;
            private String partName;
            private String partNo;
            private String partNoStatus;
            private String brandId;
            private String categoryId;
            /**
             * Fields typed Object, from unitId on, accept any value, so callers must test the
             * runtime type before casting. A wrong cast fails only at the point of use, with
             * ClassCastException.
             */
            private Object unitId;
            private Object specInfo;
            private Object partDesc;
            private Object officialPrice;
            private Object fullViewFileId;
            private Object userManualFileId;
            private Object apiDataSync;
            private int dspOrder;
            private Object partStatus;
            private Object previousMaterial;
            private Object followUpMaterial;
            private Object typeFormular;
            /**
             * Stored as a String, separately from the Object-typed typeFormular; neither is
             * derived from or kept in step with the other.
             */
            private String typeFormularQuery;
            private Object wiperAdap;
            private int activeStatus;
            private String createUserId;
            /**
             * createDate and updateDate are plain longs; no unit, time zone or conversion is
             * applied anywhere here.
             */
            private long createDate;
            private String updateUserId;
            private long updateDate;
            private int updateVer;
            private Object carId;
            private Object mappingId;
            private Object brandName;
            private Object brandCode;
            private String categoryName;
            private Object parentCategoryId;
            private Object parentCategoryName;
            private Object unitName;
            private Object fullViewFileUri;
            private Object userManualFileUri;
            /**
             * partInfo, partFeatureValueList, partOriginFactoryList and partCarMappingList are
             * typed Object, not List, so any shape can be stored in them and they must be cast
             * before iteration.
             */
            private Object partInfo;
            private Object partFeatureValueList;
            private Object partOriginFactoryList;
            private Object partCarMappingList;
            /**
             * imageList and remarkExternalList use List<?>: any list can be stored, but elements
             * read back through the getter only as Object. Nothing except null can be added
             * through that type.
             */
            private List<?> imageList;
            /**
             * The only list here whose element type is declared, as String.
             */
            private List<String> appDesList;
            private List<?> remarkExternalList;

            public String getPartId() {
                return partId;
            }

            public void setPartId(String partId) {
                this.partId = partId;
            }

            public int getBoschMaintain() {
                return boschMaintain;
            }

            /**
             * Any int is accepted; no range is enforced for this field.
             */
            public void setBoschMaintain(int boschMaintain) {
                this.boschMaintain = boschMaintain;
            }

            public String getPartName() {
                return partName;
            }

            public void setPartName(String partName) {
                this.partName = partName;
            }

            public String getPartNo() {
                return partNo;
            }

            public void setPartNo(String partNo) {
                this.partNo = partNo;
            }

            public String getPartNoStatus() {
                return partNoStatus;
            }

            public void setPartNoStatus(String partNoStatus) {
                this.partNoStatus = partNoStatus;
            }

            public String getBrandId() {
                return brandId;
            }

            public void setBrandId(String brandId) {
                this.brandId = brandId;
            }

            public String getCategoryId() {
                return categoryId;
            }

            public void setCategoryId(String categoryId) {
                this.categoryId = categoryId;
            }

            public Object getUnitId() {
                return unitId;
            }

            public void setUnitId(Object unitId) {
                this.unitId = unitId;
            }

            public Object getSpecInfo() {
                return specInfo;
            }

            public void setSpecInfo(Object specInfo) {
                this.specInfo = specInfo;
            }

            public Object getPartDesc() {
                return partDesc;
            }

            public void setPartDesc(Object partDesc) {
                this.partDesc = partDesc;
            }

            public Object getOfficialPrice() {
                return officialPrice;
            }

            public void setOfficialPrice(Object officialPrice) {
                this.officialPrice = officialPrice;
            }

            public Object getFullViewFileId() {
                return fullViewFileId;
            }

            public void setFullViewFileId(Object fullViewFileId) {
                this.fullViewFileId = fullViewFileId;
            }

            public Object getUserManualFileId() {
                return userManualFileId;
            }

            public void setUserManualFileId(Object userManualFileId) {
                this.userManualFileId = userManualFileId;
            }

            public Object getApiDataSync() {
                return apiDataSync;
            }

            public void setApiDataSync(Object apiDataSync) {
                this.apiDataSync = apiDataSync;
            }

            public int getDspOrder() {
                return dspOrder;
            }

            public void setDspOrder(int dspOrder) {
                this.dspOrder = dspOrder;
            }

            public Object getPartStatus() {
                return partStatus;
            }

            public void setPartStatus(Object partStatus) {
                this.partStatus = partStatus;
            }

            public Object getPreviousMaterial() {
                return previousMaterial;
            }

            public void setPreviousMaterial(Object previousMaterial) {
                this.previousMaterial = previousMaterial;
            }

            public Object getFollowUpMaterial() {
                return followUpMaterial;
            }

            public void setFollowUpMaterial(Object followUpMaterial) {
                this.followUpMaterial = followUpMaterial;
            }

            public Object getTypeFormular() {
                return typeFormular;
            }

            public void setTypeFormular(Object typeFormular) {
                this.typeFormular = typeFormular;
            }

            public String getTypeFormularQuery() {
                return typeFormularQuery;
            }

            public void setTypeFormularQuery(String typeFormularQuery) {
                this.typeFormularQuery = typeFormularQuery;
            }

            public Object getWiperAdap() {
                return wiperAdap;
            }

            public void setWiperAdap(Object wiperAdap) {
                this.wiperAdap = wiperAdap;
            }

            public int getActiveStatus() {
                return activeStatus;
            }

            public void setActiveStatus(int activeStatus) {
                this.activeStatus = activeStatus;
            }

            public String getCreateUserId() {
                return createUserId;
            }

            public void setCreateUserId(String createUserId) {
                this.createUserId = createUserId;
            }

            /**
             * Returns the raw long as stored; callers convert it to a date themselves if needed.
             */
            public long getCreateDate() {
                return createDate;
            }

            /**
             * Any long, including a negative value, is stored without checking.
             */
            public void setCreateDate(long createDate) {
                this.createDate = createDate;
            }

            public String getUpdateUserId() {
                return updateUserId;
            }

            public void setUpdateUserId(String updateUserId) {
                this.updateUserId = updateUserId;
            }

            public long getUpdateDate() {
                return updateDate;
            }

            public void setUpdateDate(long updateDate) {
                this.updateDate = updateDate;
            }

            public int getUpdateVer() {
                return updateVer;
            }

            public void setUpdateVer(int updateVer) {
                this.updateVer = updateVer;
            }

            public Object getCarId() {
                return carId;
            }

            public void setCarId(Object carId) {
                this.carId = carId;
            }

            public Object getMappingId() {
                return mappingId;
            }

            public void setMappingId(Object mappingId) {
                this.mappingId = mappingId;
            }

            public Object getBrandName() {
                return brandName;
            }

            public void setBrandName(Object brandName) {
                this.brandName = brandName;
            }

            public Object getBrandCode() {
                return brandCode;
            }

            public void setBrandCode(Object brandCode) {
                this.brandCode = brandCode;
            }

            public String getCategoryName() {
                return categoryName;
            }

            public void setCategoryName(String categoryName) {
                this.categoryName = categoryName;
            }

            public Object getParentCategoryId() {
                return parentCategoryId;
            }

            public void setParentCategoryId(Object parentCategoryId) {
                this.parentCategoryId = parentCategoryId;
            }

            public Object getParentCategoryName() {
                return parentCategoryName;
            }

            public void setParentCategoryName(Object parentCategoryName) {
                this.parentCategoryName = parentCategoryName;
            }

            public Object getUnitName() {
                return unitName;
            }

            public void setUnitName(Object unitName) {
                this.unitName = unitName;
            }

            public Object getFullViewFileUri() {
                return fullViewFileUri;
            }

            public void setFullViewFileUri(Object fullViewFileUri) {
                this.fullViewFileUri = fullViewFileUri;
            }

            public Object getUserManualFileUri() {
                return userManualFileUri;
            }

            public void setUserManualFileUri(Object userManualFileUri) {
                this.userManualFileUri = userManualFileUri;
            }

            public Object getPartInfo() {
                return partInfo;
            }

            public void setPartInfo(Object partInfo) {
                this.partInfo = partInfo;
            }

            public Object getPartFeatureValueList() {
                return partFeatureValueList;
            }

            public void setPartFeatureValueList(Object partFeatureValueList) {
                this.partFeatureValueList = partFeatureValueList;
            }

            public Object getPartOriginFactoryList() {
                return partOriginFactoryList;
            }

            public void setPartOriginFactoryList(Object partOriginFactoryList) {
                this.partOriginFactoryList = partOriginFactoryList;
            }

            public Object getPartCarMappingList() {
                return partCarMappingList;
            }

            public void setPartCarMappingList(Object partCarMappingList) {
                this.partCarMappingList = partCarMappingList;
            }

            /**
             * Returns the stored reference, so the caller sees, and can change, the same list.
             */
            public List<?> getImageList() {
                return imageList;
            }

            /**
             * Accepts a list of any element type because of the wildcard; the reference is kept,
             * not copied.
             */
            public void setImageList(List<?> imageList) {
                this.imageList = imageList;
            }

            /**
             * Elements read back as String. The list is the same one passed to setAppDesList, or
             * null if none was set.
             */
            public List<String> getAppDesList() {
                return appDesList;
            }

            public void setAppDesList(List<String> appDesList) {
                this.appDesList = appDesList;
            }

            /**
             * As with getImageList, elements read through this wildcard list are typed only as
             * Object.
             */
            public List<?> getRemarkExternalList() {
                return remarkExternalList;
            }

            /**
             * Stores the given reference unchanged; passing null clears the list.
             */
            public void setRemarkExternalList(List<?> remarkExternalList) {
                this.remarkExternalList = remarkExternalList;
            }
        }
    }
}
