package com.sylarix.barnyarn;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Expansion downloader service that supplies the licence key, preference salt and alarm receiver
 * used to resume downloads.
 */
public class GameDownloaderService extends DownloaderService {

    /**
     * Public key used by the LVL to validate responses from the market.
     */
    @Override
    public String getPublicKey()
    {
    	return PublicKey.Get();
    }
    
    /**
     * Salt used by the preference obfuscator.
     */
    @Override
    public byte[] getSALT() 
    {
    	return GameActivity.SALT;
    }

    /**
     * Class name of the alarm receiver that restarts the downloader.
     */
    @Override
    public String getAlarmReceiverClassName() 
    {
    	return GameAlarmReceiver.class.getName();
    }
} //GameDownloaderService
