package pl.valdevik.together;

import java.net.URI;

/**
 * What an update manifest must hold before anything is downloaded.
 */
final class UpdateRules {
    private UpdateRules() {}
    static boolean newer(int code,int current){return code>current;}
    /**
     * An https address on the server's own host and port, with no user part, whose path ends in .apk.
     */
    static boolean validApk(String url,String server){try{URI u=new URI(url),s=new URI(server);return "https".equals(u.getScheme())&&u.getRawUserInfo()==null&&s.getHost()!=null&&s.getHost().equalsIgnoreCase(u.getHost())&&u.getPort()==s.getPort()&&u.getPath()!=null&&u.getPath().endsWith(".apk");}catch(Exception e){return false;}}
    static boolean validDigest(String digest){return digest!=null&&digest.matches("[0-9a-f]{64}");}
}
