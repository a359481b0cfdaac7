/*
 * Names six product attributes as enum constants visible only within the analytics package.
 */
package com.telteno.mobile.analytics;

enum ProductField
{
    PRODUCT_NAME,
    LOB_LONG,
    PAGE_NAME_PREFIX_FORMAT_STRING,
    PRODUCT_COUNTRY,
    PRODUCT_CLASS,
    LOB,
}
