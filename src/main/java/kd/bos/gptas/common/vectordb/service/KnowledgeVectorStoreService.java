/*
 * Abstract base that joins the vector store contract with AutoCloseable, leaving every operation
 * to subclasses.
 */
package kd.bos.gptas.common.vectordb.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class KnowledgeVectorStoreService implements VectorStoreService, AutoCloseable {

    private static final Log log = LogFactory.getLog(KnowledgeVectorStoreService.class);
}
