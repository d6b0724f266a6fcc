/*
 * Describes one participant: id, name, free-form data, user agent and a UserStatus bit set.
 * UserStatus keeps device flags in the top bits and a 10-bit info value in the low bits, changed
 * through RolePrivilege setFlag and clearFlag. The constructors and the name and data setters turn
 * null strings into "". Equality and hashing use userId only.
 */
package cn.priladex.avd;

public class User {
    public static String AVD_userId_allUser           = "userId2allUser";
    public static String AVD_userId_allUserWithoutMe   = "userId2withoutMe";

    public static class UserStatus {
        public static final int microphone_has = 0x80000000;
        public static final int microphone_on = 0x40000000;
        public static final int camera_has = 0x20000000;
        public static final int camera_on = 0x10000000;
        
        public static final int screen_on = 0x02000000;

        /**
         * Mask for the low 10 bits holding the value set by setInfo; the microphone, camera and
         * screen flags lie above it.
         */
        public static final int userinfo_flag		= 0x000003FF;
        
        private int status = 0;
        
        public UserStatus() {
        }
        
        protected UserStatus(int status) {
             this.status = status;
        }
         
        public boolean hasMicrophone(){
            return RolePrivilege.hasFlag(status, microphone_has);
        }
        
        public boolean hasCamera(){
            return RolePrivilege.hasFlag(status, camera_has);
        }
        
        public boolean isAudioOn() {
            return RolePrivilege.hasFlag(status, microphone_on);
        }
        
        public boolean isVideoOn() {
            return RolePrivilege.hasFlag(status, camera_on);
        }
        
        public boolean isScreenOn(){
        	return RolePrivilege.hasFlag(status, screen_on);
        }
         
        /**
         * setStatus adds the given bits and clearStatus removes them, leaving the others as they
         * were.
         */
        public void setStatus(int flag) {
             status = RolePrivilege.setFlag(status, flag);
        }
         
        public void clearStatus(int flag) {
             status = RolePrivilege.clearFlag(status, flag);
        }
        
        public int getStatus() {
              return status;
        }
        
        /**
         * Clears the low 10 bits, then adds value masked to 10 bits, so the flags above are kept
         * and larger values wrap: status 0xC0000005 with setInfo(0x412) gives 0xC0000012.
         */
        public void setInfo( int value ) { 
      	  status = RolePrivilege.clearFlag(status, userinfo_flag); status += value & userinfo_flag;
        }
        
        public int  getInfo(){
      	  return status&userinfo_flag;
        }
        
   }

    
   private String userId = "";
   private UserStatus status;
   private String userName = "";
   private String userData = "";

   private String userAgent = "";

   public User(String userId, String userName, int status, String userData, String userAgent) {
       this.userId = null == userId ? "" : userId;
       this.userName = null == userName ? "" : userName;
       this.userData = null == userData ? "" : userData;
       this.status = new UserStatus(status);
       
       this.userAgent = null==userAgent ? "":userAgent;
   }
   
   /**
    * The right-hand userAgent reads the field, still at its "" initializer, so this form and the
    * next always leave userAgent empty.
    */
   protected User(String userId, String userName, int status, String userData) {
       this.userId = null == userId ? "" : userId;
       this.userName = null == userName ? "" : userName;
       this.userData = null == userData ? "" : userData;
       this.status = new UserStatus(status);
       
       this.userAgent = null==userAgent ? "":userAgent;
   }
   
   /**
    * Starts with a status of 0, so every device and screen flag is off.
    */
   public User(String userId, String userName, String userData) {
       this.userId = null == userId ? "" : userId;
       this.userName = null == userName ? "" : userName;
       this.userData = null == userData ? "" : userData;
       this.status = new UserStatus(0);
       
       this.userAgent = null==userAgent ? "":userAgent;
   }
   
   public String getUserId() {
         return this.userId;
   }
   public String getUserName() {
         return userName;
   }
   
   public void setUserName(String name) {
         this.userName = null == name ? "" : name;
   }
   
   public String getUserData() {
         return this.userData;
   }
   
   public void setUserData(String data) {
	   this.userData = null == data ? "" : data;
   }
   
   public UserStatus getStatus() {
         return this.status;
   }
   
   /**
    * Stores the value as given, null included, unlike the name and data setters.
    */
   public void setUserAgent(String userAgent){
       this.userAgent = userAgent;
   }
   
   public String getUserAgent(){
       return this.userAgent;
   }
   
   /**
    * Equality is by userId alone, and so is the hash code. A null or non-User argument gives false.
    */
   @Override
   public boolean equals(Object obj) {
         User other = obj instanceof User ? (User)obj : null;
         if (null == other) return false;
         return other.getUserId().equals(this.getUserId());
   }

   @Override
   public int hashCode() {
         return java.util.Objects.hashCode(userId);
   }
   
   /**
    * UserStatus has no toString of its own, so status prints in Object's default class-and-hash
    * form rather than as its bits.
    */
   @Override
   public String toString() {
         return "User: id=" + userId + ",status=" + status + ",name=" + userName +"userAgent="+userAgent;
   }
}
