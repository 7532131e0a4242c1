/*
 * Chooses the rendezvous server address for connections by region: worldwide, CN or a custom
 * domain. setupDomainAddress resolves the region's host name once into a cached address list while
 * the caller waits. getConnectPath then returns either the host name or a random cached address,
 * and falls back to the host name when nothing was resolved. The region is static and shared, and
 * the resolve callback stores its list under the region in force when it runs. initConfig hands
 * the first writable config folder to the tunnel layer and sets up logging.
 */
package com.zenvivio.liborbwebiot;

import android.content.Context;
import android.util.Log;

import com.zenvivio.Log.LogObject;
import com.zenvivio.Log.PingTool;
import com.zenvivio.m2m.ORBConnectObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ZenvivioM2MSDK
{
    private static ZenvivioM2MSDK instance;
    /**
     * Reset to null before each resolve and filled by resolveListener, so resolveHosts returns
     * null when the callback has not run in time.
     */
    private static String[] resolvedHosts;
    private String[] wwHosts = null;
    private String[] cnHosts = null;
    private String[] custHosts = null;
    /**
     * Shared by all callers; releaseSDK sets it back to worldwide.
     */
    public static int mRegion = ZenvivioM2MSDK.RDZ_TYPE_WW;

    private String wwIp = null;
    private String cnIp = null;
    private String custIp = null;
    private long resolveEndTime, resolveStartTime;
    /**
     * When true, getConnectPath returns the host name and ignores resolved addresses.
     */
    private boolean useHostPath = false;
    /**
     * Set before any folder is tried, so a later call does nothing even if no folder was writable.
     */
    private boolean configInitialized = false;

    // For rdz.
    public static final int RDZ_TYPE_WW = 0;
    public static final int RDZ_TYPE_CN = 1;
    public static final int RDZ_TYPE_CUST = 2;
    /**
     * The host used for the custom region; null until setRDZDomain is called.
     */
    public static String RDZ_PATH_CUST;

    /**
     * A null list leaves every stored list unchanged. A non-null list is copied into an array,
     * stored, and a randomly picked address from it is pinged.
     */
    private TCPConnect.HostResolver.HostResolveListener resolveListener = new TCPConnect.HostResolver.HostResolveListener() {
        @Override
        public void onDone(List<String> list) {
            resolveEndTime = System.currentTimeMillis();

            if (ORBConnectObject.LOG_DEBUG) {
                Log.i("AcmeSDK", "initialize sdk used time " + (resolveEndTime - resolveStartTime) + "ms.");
            }

            if (list != null) {
                String[] ips = new String[list.size()];

                for (int i = 0; i < list.size(); i++) {
                    ips[i] = list.get(i);
                }

                resolvedHosts = ips;

                // The region is read when the callback runs, not when the resolve started.
                if (mRegion == RDZ_TYPE_CUST) {
                    custHosts = ips;

                } else if (mRegion == RDZ_TYPE_CN) {
                    cnHosts = ips;

                } else {
                    wwHosts = ips;
                }

                String ip = getIP();
                if(ip != null) {
                    PingTool.getInstance().StartPingWithAddress(ip);
                }
            }
        }
    };

    /**
     * Existing custom host entries are not cleared, so setupDomainAddress does not resolve a new
     * domain while custHosts is non-empty.
     */
    public static void setRDZDomain(String domain) {
        mRegion = RDZ_TYPE_CUST;
        RDZ_PATH_CUST = domain;
    }

    public static void setRegion(int region) {
        mRegion = region;
    }

    // Resolves the host in the background and waits up to 3 seconds for the result.
    private String[] resolveHosts(String host) {
        if (mRegion == RDZ_TYPE_CUST) {
            if (ORBConnectObject.LOG_DEBUG) {
                Log.i("AcmeSDK", "Used rdz " + host);
            }

        }

        resolveStartTime = System.currentTimeMillis();
        // Cleared first so that an earlier resolve's list cannot be returned as this one's.
        resolvedHosts = null;
        TCPConnect.HostResolver resolver = new TCPConnect.HostResolver(host, resolveListener);
        resolver.start();

        // The check runs after each 200 ms sleep, so waiting can end up to 200 ms after the result
        // arrives, and stops at 3000 ms regardless.
        do {
            try {
                Thread.sleep(200);

            } catch (InterruptedException e) {
                // An interrupt restores the flag and stops waiting.
                Thread.currentThread().interrupt();
                break;
            }
        } while (System.currentTimeMillis() - resolveStartTime < 3000 && resolver.getResult() == null);

        return resolvedHosts;
    }

    /**
     * Math.random is in [0, 1), so the index stays within 0 to n-1; for example, n = 3 and 0.7
     * give index 2. A null or empty array gives null.
     */
    private String pickRandomHost(String[] hosts) {
        if (hosts == null) {
            return null;
        }

        final int hostNumber = hosts.length;
        if (hostNumber == 0) {
            return null;
        }

        return hosts[(int) (Math.random() * hostNumber)];
    }

    public void changeIP() {
        if (mRegion == RDZ_TYPE_CUST) {
            custIp = pickRandomHost(custHosts);

        } else if (mRegion == RDZ_TYPE_CN) {
            cnIp = pickRandomHost(cnHosts);

        } else {
            wwIp = pickRandomHost(wwHosts);
        }
    }

    /**
     * Resolves only when the region's list is empty and may block the caller for about 3 seconds.
     * useHostPath must not be null, because it is unboxed.
     */
    public void setupDomainAddress(Boolean useHostPath) {
        this.useHostPath = useHostPath;

        if (mRegion == RDZ_TYPE_CUST) {
            if (custHosts == null || custHosts.length == 0) {
                custHosts = resolveHosts(RDZ_PATH_CUST);
            }

        } else if (mRegion == RDZ_TYPE_CN) {
            if (cnHosts == null || cnHosts.length == 0) {
                cnHosts = resolveHosts("rdz-cn.service.example");
            }

        } else {
            if (wwHosts == null || wwHosts.length == 0) {
                wwHosts = resolveHosts("rdz.service.example");
            }
        }
    }

    /**
     * For the custom region this returns RDZ_PATH_CUST, which is null if setRDZDomain was never
     * called.
     */
    public String getHost() {
        String host = null;

        if (mRegion == RDZ_TYPE_CUST) {
            host = RDZ_PATH_CUST;

        } else if (mRegion == RDZ_TYPE_CN) {
            host = "rdz-cn.service.example";

        } else {
            host = "rdz.service.example";
        }

        return host;
    }

    /**
     * Each call picks its own random address, so two calls can return different addresses; the
     * pick is also recorded per region.
     */
    public String getIP() {
        String ip = null;

        if (mRegion == RDZ_TYPE_CUST) {
            ip = pickRandomHost(custHosts);
            custIp = ip;

        } else if (mRegion == RDZ_TYPE_CN) {
            ip = pickRandomHost(cnHosts);
            cnIp = ip;

        } else {
            ip = pickRandomHost(wwHosts);
            wwIp = ip;
        }

        return ip;
    }

    /**
     * For example, in the worldwide region with no resolved list, getIP returns null and the
     * worldwide host name is used.
     */
    public String getConnectPath() {
        if (useHostPath) {
            return getHost();

        } else {
            String p = getIP();

            if(p == null) {
                p = getHost();
            }

            return p;
        }
    }

    /**
     * Creates the single instance on the first call.
     */
    public static ZenvivioM2MSDK getInstance() {
        if (null == instance) {
            instance = new ZenvivioM2MSDK();
        }

        return instance;
    }

    private ZenvivioM2MSDK() {

    }

    /**
     * Tries the files directory and then the cache directory, creating a .config folder in each.
     * It uses the first one that is writable, deletes any cert.pem there, and stops. If neither is
     * writable, no config path is set.
     */
    public void initConfig(Context context) {
        if(configInitialized) return;

        configInitialized = true;

        List<File> list = new ArrayList<>();
        list.add(context.getFilesDir());
        list.add(context.getCacheDir());

        for(File f : list) {
            String mPath = f.getPath() + "/.config/";
            File file = new File(mPath);

            if(!file.exists()) {
                file.mkdirs();
            }

            if (!file.canWrite()) {
                continue;
            }
            ORBConnectionManager.setConfigPath(mPath);
            File certFile = new File(mPath + "cert.pem");
            if(certFile.exists()) {
                certFile.delete();
            }
            break;
        }

        if (LogObject.getInstance() == null) {
            LogObject.getInstance(context.getApplicationContext());
        }
    }

    /**
     * Resolved host lists, useHostPath and configInitialized are kept, so a later
     * setupDomainAddress reuses the cached lists.
     */
    public void releaseSDK() {
        LogObject log = LogObject.getInstance();

        if(log != null) {
            log.Release();
        }

        wwIp = null;
        cnIp = null;
        custIp = null;
        mRegion = RDZ_TYPE_WW;
    }
}
