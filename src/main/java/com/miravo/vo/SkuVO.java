package com.miravo.vo;

/**
 * 物料 SKU
 */
public class SkuVO extends BaseVO {
}
