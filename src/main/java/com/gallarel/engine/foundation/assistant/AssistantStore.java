package com.gallarel.engine.foundation.assistant;

import com.gallarel.api.instance.assistant.CommentInfo;
import com.gallarel.api.instance.assistant.MessageInfo;
import com.gallarel.api.instance.assistant.UrgencyInfo;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.MessageInfoVO;

import java.sql.Connection;
import java.util.List;

/**
 * Persistence operations for comment, urgency and message records. Every method works on the
 * Connection passed in by the caller and reports failures as MFFoundationException.
 */
public interface AssistantStore {

    /**
     * Create new comment info
     */
    public void createCommentInfo(CommentInfo commentInfo,Connection conn) throws MFFoundationException;

    /**
     * Get the comment info by Id
     */
    public CommentInfo getCommentInfoById(String commentInfoId,Connection conn) throws MFFoundationException;

    /**
     * Get the sent message info or received message info by Id
     */
    public MessageInfo getMessageInfoById(String messageInfoId,Connection conn) throws  MFFoundationException;    

    /**
     * Get the history comment info by Id
     */
    public CommentInfo getHistoryCommentInfoById(String commentInfoId,Connection conn) throws MFFoundationException;

    /**
     * Update comment info
     */
    public void updateCommentInfo(CommentInfo commentInfo,Connection conn) throws MFFoundationException;

    /**
     * Delete comment info
     */
    public void deleteCommentInfos(List ids,Connection conn) throws MFFoundationException;

    /**
     * Query comment info
     */
    public List queryCommentInfos(String filter,String sortFilter,Connection conn) throws MFFoundationException;
    
    /**
     * Query comment info by pagination mode
     */
    public Page queryCommentInfos(String filter,String sortFilter,int startIndex,int pageSize,Connection conn) throws MFFoundationException;
    
    /**
     * Query history comment info by pagination mode
     */
    public Page queryHistoryCommentInfos(String filter,String sortFilter,int startIndex,int pageSize,Connection conn) throws MFFoundationException;
    
    /**
     * Query urgency info by Id
     */
    public UrgencyInfo getUrgencyInfoById(String urgencyInfoId,Connection conn)  throws MFFoundationException;
    
    /**
     * Query history urgency info by Id
     */
    public UrgencyInfo getHistoryUrgencyInfoById(String urgencyInfoId,Connection conn)  throws MFFoundationException;

    /**
     * Create new urgency info
     */
    public void createUrgencyInfo(UrgencyInfo urgencyInfo,Connection conn) throws MFFoundationException;

    /**
     * Update urgency info
     */
    public void updateUrgencyInfo(UrgencyInfo urgencyInfo,Connection conn) throws MFFoundationException;

    /**
     * Delete urgency info
     */
    public void deleteUrgencyInfos(List ids,Connection conn) throws MFFoundationException;

    /**
     * Query urgency info
     */
    public List queryUrgencyInfos(String filter,String sortFilter,Connection conn) throws MFFoundationException;
    
    /**
     * Query urgency info by pagination mode
     */
    public Page queryUrgencyInfos(String filter,String sortFilter,int startIndex,int pageSize,Connection conn) throws MFFoundationException;
    
    /**
     * Query history urgency info by pagination mode
     */
    public Page queryHistoryUrgencyInfos(String filter,String sortFilter,int startIndex,int pageSize,Connection conn) throws MFFoundationException;
    
    /**
     * Insert one messageInfo item into database
     */
	public void createMessageInfo(MessageInfoVO messageInfoVO, Connection conn) throws MFFoundationException;
	
    /**
     * Delete message info
     */
    public void deleteMessageInfos(List ids,Connection conn) throws MFFoundationException;
    
    /**
     * Update one messageInfo item as readed flag
     */
	public void updateMessageReadedFlag(List ids, Connection conn) throws MFFoundationException;	
	
	/**
     * Query message info (sent message info, received message info)
     */
    public List queryMessageInfos(String filter,String sortFilter,Connection conn) throws MFFoundationException;
    
    /**
     * Query messages info by pagination mode
     */
    public Page queryMessageInfos(String filter,String sortFilter,int startIndex,int pageSize,Connection conn) throws MFFoundationException;
   
    /**
     * get message number info
     */
    public int getMessageInfosCount(String filter,Connection conn) throws MFFoundationException;
}
