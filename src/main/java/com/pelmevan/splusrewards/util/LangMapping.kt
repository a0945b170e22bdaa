/*
 * Holds each user-facing message in English, Traditional Chinese and Simplified Chinese, and
 * getLocalizedString picks the one for a given Locale.
 */
package com.pelmevan.splusrewards.util

import java.util.Locale

/**
 * The three text fields are private, so getLocalizedString is the only way to read a message.
 */
enum class LangMapping(private val en:String, private val tc:String, private val sc:String) {

    Error("Error","錯誤","错误"),
    CommonPaymentErrorMsg("Your credit card details cannot be verified.","未能驗證你的信用卡資料。","未能验证你的信用卡资料。"),
    OK("OK","確定","确定"),
    CardBundledMsg("You have already bundled your credit card.","你已經綁定了信用卡。","你已经绑定了信用卡。"),
    PaymentAmountUpdated("Your parking fee has been adjusted based on the duration of your stay. To proceed with payment, kindly refresh your \"Parking Record\" page.","你的泊車費用已根據泊車時間進行調整。請刷新你的「泊車紀錄」頁面以進行付款。","你的泊车费用已根据泊车时间进行调整。请刷新你的「泊车纪录」页面以进行付款。"),
    PaidByOctopus("Your payment has been settled by Octopus Card.","你已使用八達通繳付泊車費用。","你已使用八达通缴付泊车费用。"),
    CreditCard("Credit Card","信用卡","信用卡"),
    AliPayHK("AlipayHK","AlipayHK","AlipayHK"),
    FallbackErrorMsg("An unexpected error has occurred. Please check your internet connection or try again later.","發生未預期的錯誤，請檢查您的網路連線或稍後再試。","发生未预期的错误，请检查您的网路连线或稍后再试。");


    /**
     * Matching uses Locale equality, so only en_US, zh_TW and zh_CN select their own column; zh_HK
     * or en_GB, for example, fall through to English.
     */
    fun getLocalizedString(locale: Locale): String {
        return if (locale == Locale.US) {
            en
        } else if (locale == Locale.TRADITIONAL_CHINESE) {
            tc
        } else if (locale == Locale.SIMPLIFIED_CHINESE){
            sc
        } else {
            en
        }
    }

}
