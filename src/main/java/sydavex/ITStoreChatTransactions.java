/*
 * Pairs a place logger name with its chat transaction cache; the constructor only stores both
 * references.
 */
package sydavex;

public class ITStoreChatTransactions {
        
        protected  String                        m_currentPlaceLoggerName                  = null;
        protected  ManageCacheArray        m_chatTransactions    = null;

        public ITStoreChatTransactions(String currentPlaceLoggerName, ManageCacheArray chatTransactions){
                m_currentPlaceLoggerName = currentPlaceLoggerName;
                m_chatTransactions = chatTransactions;
        }
}
