package sydavex;

public class ITStoreChatTransactions {
        
        protected  String                        m_currentPlaceLoggerName                  = null;
        protected  ManageCacheArray        m_chatTransactions    = null;

        public ITStoreChatTransactions(String currentPlaceName, ManageCacheArray chatTransactions){
                m_currentPlaceLoggerName = currentPlaceName;
                m_chatTransactions = chatTransactions;
        }
}
