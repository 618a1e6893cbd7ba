// Stand-in for the card terminal (a device), not the real SDK: only what the app calls.
package br.com.ralvelio.a900.vo.response;

public class MerchantResponseData {

    private final String merchantId;
    private final String merchantName;
    private final String channelId;
    private final String channelName;

    public MerchantResponseData(String merchantId, String merchantName, String channelId, String channelName) {
        this.merchantId = merchantId;
        this.merchantName = merchantName;
        this.channelId = channelId;
        this.channelName = channelName;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getChannelName() {
        return channelName;
    }
}
