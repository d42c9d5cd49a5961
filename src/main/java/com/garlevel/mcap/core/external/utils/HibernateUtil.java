/*
 * Runs every Hibernate operation in the program through one session per thread. A single
 * SessionFactory is built when the class loads, and the mapped entity classes are recorded at that
 * point. startSession rolls back and drops any earlier session on the thread, then opens a new
 * session with a started transaction and stores it under the thread variable "hibernateSession".
 * The data methods (saveOrUpdate, delete, search, merge, load, get and the rest) all fetch that
 * session through getSession, which throws if none is stored. The expected call order is
 * startSession, then the data methods, then commitSession or rollbackSessionIfRequired. Most
 * failures are logged and rethrown wrapped in a plain Exception.
 */
package com.garlevel.mcap.core.external.utils;

import com.garlevel.mcap.core.external.apiengine.interaction.entities.concrete.APIRequest;
import com.garlevel.mcap.core.external.apiengine.interaction.entities.concrete.APIResponse;
import com.garlevel.mcap.core.external.basic.entities.concrete.Organization;
import com.garlevel.mcap.core.external.basic.interfaces.Saveable;
import com.garlevel.mcap.core.external.location.concrete.GeoLocation;
import com.garlevel.mcap.core.external.logging.concrete.LogMe;
import com.garlevel.mcap.core.external.resources.abstracted.Resource;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;
import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.context.ManagedSessionContext;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.NaturalIdentifier;
import org.hibernate.criterion.Restrictions;
import org.hibernate.exception.LockAcquisitionException;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.stat.Statistics;

@SuppressWarnings({"unchecked"})
public class HibernateUtil
{
    // Must be declared before sessionFactory. Static fields are set up in textual order, and
    // buildSessionFactory fills this list while sessionFactory is being initialised; if the list
    // were declared later, its initialiser would run afterwards and replace it with an empty list.
    private static List<PersistentClass> mappedClasses = new ArrayList<PersistentClass>();
    // Built once, at class load. A failure here is an ExceptionInInitializerError, so the class
    // cannot be loaded and every later use of it fails as well.
    private final static org.hibernate.SessionFactory sessionFactory = buildSessionFactory();
    // Stays null until resetSessionStatistics is called, and printQueriesFiredFromStatistics does
    // nothing while it is null. The counters belong to the factory, so they cover all threads and
    // not just the caller's session.
    private static Statistics statistics;
    
    private static SessionFactory buildSessionFactory() 
    {
    	String hibernateConfigFile = null;
    	Configuration configuration = null;
    	
        try 
        {
        	hibernateConfigFile = MobileCaptureConstants.HIBERNATE_CONFIG_FILE;
        	configuration = new Configuration();
            configuration.configure(hibernateConfigFile);
            // mapping documents are only bound here; until then getClassMappings is empty
            configuration.buildMappings();
            // Receives the mapping iterator together with mappedClasses.
            // isObjectManagedByHibernate later scans that list to decide whether an object is an
            // entity.
            GenericUtils.convertIteratorToCollection(configuration.getClassMappings(),mappedClasses);
            return configuration.buildSessionFactory();
        }
        catch (HibernateException e) 
        {
            LogMe.logMe(LogMe.LOG_LEVEL_ERROR, e);
            // Wrapped in ExceptionInInitializerError because this runs inside a static field
            // initialiser. Any other Throwable is handled the same way below.
            throw new ExceptionInInitializerError(e);
        } 
        catch (Throwable e) 
        {
            LogMe.logMe(LogMe.LOG_LEVEL_ERROR, e);
           	throw new ExceptionInInitializerError(e);
        }
    }
    
    public static void resetSessionStatistics() throws Exception
    {
        // Switches statistics collection on and clears the counters, so queries listed afterwards
        // are only those run after this call.
        statistics = sessionFactory.getStatistics();
        statistics.setStatisticsEnabled(true);
        statistics.clear();
    }
    
    public static Statistics getSessionStatistics() throws Exception
    {
        return statistics;
    }
    
    public static void printQueriesFiredFromStatistics() throws Exception
    {
        if(statistics != null)
        {
            //Numbers refer to order of hits
            int queryCount = 1;
            String[] queriesFired = statistics.getQueries();
            for(String queryString : queriesFired)
            {
                LogMe.logMe(LogMe.LOG_LEVEL_DEBUG, queryCount + ". " + queryString);
                queryCount++;
            }
        }
    }
    
    public static void eagerLoadAssociation(Object association) throws Exception
    {
        // Only HibernateProxy instances are handled. Anything else, including null or a lazy
        // collection wrapper, returns without touching the session.
        if(association instanceof HibernateProxy)
        {
            Session session = getSession();
            // update reattaches the proxy to this thread's session so that initialize can load its
            // state. Hibernate rejects the update if the session already holds a different
            // instance with the same id.
            session.update(association);
            Hibernate.initialize(association);
            commit(session);
        }
    }
    
    public static void startSession() throws Exception
    {
        // Whatever the previous session on this thread left uncommitted is rolled back and
        // discarded before the new session is opened.
        cleanUpSessionFromThread();
        getNewSession();
    }
    
    // Package-private, and the only way the data methods reach the session. It does not check
    // whether the session is still open.
    static Session getSession() throws Exception
    {
        Session session = null;
        
        try 
        {
            session = (Session) ThreadUtils.getThreadVariable("hibernateSession");
            if (session == null) 
            {
                // This is thrown inside the try, so the Throwable handler below logs it and
                // rethrows it wrapped in another Exception.
                throw new Exception("no session exists");
            } 
        } 
        catch (Throwable t) 
        {
            LogMe.logMe(LogMe.LOG_LEVEL_ERROR, t);
            throw new Exception(t);
        }
        
        return session;
    }
    
    private static Session getNewSession() throws Exception 
    {
        Session session = null;
        
        try 
        {
            session = sessionFactory.openSession();
            Transaction transaction = session.beginTransaction();
            // Limits the transaction opened just above to 10 seconds.
            transaction.setTimeout(10);
            // Stored only after the session has opened and its transaction has begun. If either
            // step fails, the thread variable keeps whatever cleanUpSessionFromThread left there.
            ThreadUtils.setThreadVariable("hibernateSession", session);
        } 
        catch (HibernateException e) 
        {
            LogMe.logMe(LogMe.LOG_LEVEL_ERROR, e);
            throw new Exception(e);
        }
        catch (Throwable t) 
        {
            LogMe.logMe(LogMe.LOG_LEVEL_ERROR, t);
            throw new Exception(t);
        }
        
        return session;
    }
    
    private static void cleanUpSessionFromThread() throws Exception 
    {
        try 
        {
            Session session = (Session) ThreadUtils.getThreadVariable("hibernateSession");
            // A session that is already closed is left in the thread variable; getNewSession
            // overwrites it straight afterwards anyway.
            if (session != null && session.isOpen()) 
            {
                // rollbackSessionIfRequired reads the same thread variable again, rolls back any
                // active transaction and closes the session, and never throws.
                rollbackSessionIfRequired();
                ThreadUtils.setThreadVariable("hibernateSession", null);
            }
        } 
        catch (HibernateException e) 
        {
            LogMe.logMe(LogMe.LOG_LEVEL_ERROR, e);
            throw new Exception(e);
        }
        catch (Throwable t) 
        {
            LogMe.logMe(LogMe.LOG_LEVEL_ERROR, t);
            throw new Exception(t);
        }
    }
    
    public static void rollback(Session session) 
    { 
    }
    
    public static void commit(Session session) 
    {
    }

    // Ends the unit of work that startSession began. The thread variable is not cleared, so later
    // getSession calls return the closed session instead of throwing until startSession runs
    // again.
    public static void commitSession() throws Exception 
    {
        try 
        {
            Session session = getSession();
            if (session != null && session.isOpen()) 
            {
                Transaction transaction = session.getTransaction();
                if (transaction != null && transaction.isActive()) 
                {
                    // Flushes pending inserts, updates and deletes from saveOrUpdate, delete and
                    // merge so that they reach the database inside this transaction.
                    session.flush();
                    transaction.commit();
                }
                // Closes the session even when there was no active transaction to commit.
                session.close();
            }
        } 
        catch (Throwable t) 
        {
            LogMe.logMe(LogMe.LOG_LEVEL_ERROR, t);
            throw new Exception(t);
        }
    }
    
    // Every error is only logged. This includes the "no session exists" failure from getSession,
    // so calling this with no session on the thread has no effect beyond a log entry.
    public static void rollbackSessionIfRequired() 
    {
        try 
        {
           Session session = getSession();
           if (session != null && session.isOpen()) 
           {
                Transaction transaction = session.getTransaction();
                if (transaction != null && transaction.isActive()) 
                {
                    transaction.rollback();
                }
                session.close();
            }
        } 
        catch (HibernateException e) 
        {
            LogMe.logMe(LogMe.LOG_LEVEL_ERROR, e);
        }
        catch (Throwable t) 
        {
            LogMe.logMe(LogMe.LOG_LEVEL_ERROR, t);
        }
    }
    
    public static boolean isHibernateContextOn() throws Exception
    {
        // Checks only the ManagedSessionContext binding for this factory. The thread-variable
        // session opened by startSession is not bound there, so it does not make this return true.
        if(ManagedSessionContext.hasBind(sessionFactory))
            return true;
        
        return false;
    }
    
    public static void saveOrUpdate(Saveable entity) throws Exception 
    {
        if (entity == null) 
        {
            throw new NullPointerException("Entity cannot be null");
        }
        
        try 
        {
            Session session = getSession();
            // Queues the entity in the session without flushing. The write happens at
            // commitSession, or earlier if Hibernate auto-flushes before a query.
            session.saveOrUpdate(entity);
        } 
        catch (HibernateException e) 
        {
            LogMe.logMe(LogMe.LOG_LEVEL_ERROR, e);
            throw new Exception(e);
        } 
        catch (Throwable t) 
        {
            LogMe.logMe(LogMe.LOG_LEVEL_ERROR, t);
            throw new Exception(t);
        }
    }
    
    public static void delete(Saveable entity) throws Exception 
    {
        if(entity == null) 
        {
            throw new NullPointerException("Entity cannot be null");
        }
        try 
        {
            Session session = getSession();
            session.delete(entity);
        } 
        catch (HibernateException e) 
        {
            LogMe.logMe(LogMe.LOG_LEVEL_ERROR, e);
            throw new Exception(e);
        }
        catch (Throwable t) 
        {
            LogMe.logMe(LogMe.LOG_LEVEL_ERROR, t);
            throw new Exception(t);
        }
    }
    
    // Finds rows that match the non-null simple properties of entity. Every association field
    // holding a Saveable, other than GeoLocation, is first resolved to its stored row and set back
    // onto entity. That means the argument is changed in place, and such a field becomes null when
    // no stored row matches.
    public static <T extends Saveable> List<T> search(T entity) throws Exception 
    {
        List<T> listEntities = null;
        
        if (entity == null) 
        {
            throw new Exception("exampleEntity cannot be null");
        }
        
        try 
        {
            Session session = getSession();
            Transaction transaction = session.getTransaction();
            if(transaction == null || !transaction.isActive()) 
            {
                // Unlike the other data methods, this one requires an active transaction on the
                // thread's session.
                throw new Exception("transaction not active");
            }
            
            // With enableLike, string properties are compared with LIKE using the values exactly
            // as given, so any wildcard characters in them take effect. Example ignores
            // null-valued properties, identifiers and associations by default, which is why
            // associations are handled in the loop below.
            Example exampleCriteria = Example.create(entity).enableLike();
            Class<?> entityClass = entity.getClass();
            Criteria criteria = session.createCriteria(entityClass);
            // getDeclaredFields covers only the concrete class. Fields inherited from a superclass
            // are neither excluded nor resolved here.
            Field[] fields = entityClass.getDeclaredFields();
            
            Object fieldValue = null;
            String fieldName = null;
            
            for (int i = 0; i < fields.length; i++) 
            {
                fields[i].setAccessible(true);
                fieldValue = fields[i].get(entity);
                fieldName = fields[i].getName();

                if(fieldValue instanceof byte[])
                {
                    // byte array properties are kept out of the example match.
                    exampleCriteria.excludeProperty(fieldName);
                }
                
                if(fieldValue instanceof Saveable && !(fieldValue instanceof GeoLocation)) 
                {
                    // Recurses through getMatchingSaveable into search. For example, an Order
                    // whose customer field holds an unsaved Customer with name "A" gets customer
                    // replaced by the single stored Customer named "A", and the criteria then adds
                    // customer equal to that row. If more than one customer matches, an exception
                    // is thrown.
                    fieldValue = getMatchingSaveable((Saveable)fieldValue);
                    fields[i].set(entity, fieldValue);
                    criteria.add(Restrictions.eq(fieldName,fieldValue));
                }
            }

            criteria.add(exampleCriteria);
            listEntities = criteria.list();            
        } 
        catch (HibernateException e) 
        {
            LogMe.logMe(LogMe.LOG_LEVEL_ERROR, e);
            throw new Exception(e);
        } 
        catch (Throwable t) 
        {
            LogMe.logMe(LogMe.LOG_LEVEL_ERROR, t);
            throw new Exception(t);
        }
        
        return listEntities;
    }
    
    public static List<Saveable> search(Class clazz) throws Exception
    {
        List<Saveable> results;
        
        try 
        {
            Session session = getSession();
            // The example is a fresh instance made with the public no-arg constructor. Any
            // non-null defaults it sets become filters; if every property starts as null, all rows
            // of the class are returned. No active transaction is required.
            Criteria criteria = session.createCriteria(clazz).add(Example.create((Class.forName(clazz.getName())).newInstance()));
            results = (List<Saveable>) criteria.list();
        } 
        catch (HibernateException e) 
        {
            LogMe.logMe(LogMe.LOG_LEVEL_ERROR, e);
            throw new Exception(e);
        }
        catch (Throwable t) 
        {
            LogMe.logMe(LogMe.LOG_LEVEL_ERROR, t);
            throw new Exception(t);
        }

        return results;
    }

    // Makes up to 3 attempts. Only a LockAcquisitionException causes a retry, after a 1 second
    // sleep. The result is null when no row matches, and more than one match fails through
    // uniqueResult.
    public static <T extends Saveable> T searchByNaturalKeys(T entity, Map<String,Object> naturalKeysMap) throws Exception
    {       
        T returnEntity = null;
        
        for(int i = 1;i<=3;i++)
        {
            try
            {
                Session session = getSession();
                NaturalIdentifier naturalIdentifier = new NaturalIdentifier();
                for(Map.Entry<String,Object> entry : naturalKeysMap.entrySet())
                {
                    // Each map entry becomes one equality on a property, so the row must match all
                    // entries. A null map fails with a NullPointerException, which is caught and
                    // rethrown wrapped.
                    naturalIdentifier.set(entry.getKey(), entry.getValue());
                }
                Criteria criteria = session.createCriteria(entity.getClass()).add(naturalIdentifier);
                returnEntity = (T) criteria.uniqueResult();
                // A successful attempt leaves the loop here, before the attempt-count check, so a
                // success on the third try still returns.
                break;
            }
            catch(HibernateException e)
            {
                LogMe.logMe(LogMe.LOG_LEVEL_ERROR, "attempt("+i+") for "+entity.getClass().getSimpleName()+":"+e);
                if(e instanceof LockAcquisitionException)
                {
                    Thread.sleep(1000);                    
                }
                else
                {
                    throw new Exception(e);
                }
            }
            catch(Throwable t)
            {
                LogMe.logMe(LogMe.LOG_LEVEL_ERROR, t);
                if(t instanceof LockAcquisitionException)
                {
                    Thread.sleep(1000);
                }
                else
                {
                    throw new Exception(t);
                }
            }
            
            // Reached only after a lock failure and its sleep. On the third one, the method gives
            // up instead of looping again.
            if(i==3)
            {
                throw new Exception("attempts exceeded");
            }
        }

        return returnEntity;
    }
    
    public static <T extends Saveable> T getMatchingSaveable(T entity) throws Exception
    {
        List<T> listEntities;
        
        // Since T is bounded by Saveable, this test fails only for null.
        if(!(entity instanceof Saveable))
        {
            throw new Exception("entity must be a instance of saveable");
        }
        
        listEntities = search(entity);
        
        // Zero matches return null, and two or more matches throw. Calling search may also change
        // the Saveable fields of entity.
        if(listEntities == null || listEntities.size() == 0)
        {
            return null;
        }        
        else if(listEntities.size() > 1) 
        {
            throw new Exception("There are more than one Saveables "+listEntities);
        } 
        else 
        {
            return listEntities.get(0);
        }
    }
    
    public static boolean isObjectHibernateProxy(Object proxy) throws Exception
    {       
        if(proxy instanceof HibernateProxy)
        {
            return true;
        }
     
        return false;
    }
    
    public static boolean isObjectManagedByHibernate(Object object) throws Exception
    {
        if(mappedClasses == null)
        {
            throw new Exception("mappedClasses cannot be null");
        }
        
        for(PersistentClass pclass : mappedClasses)
        {
            // Compares the runtime class name with the mapped entity name. A proxy's generated
            // subclass therefore does not count as managed, and a null object fails with a
            // NullPointerException.
            if(object.getClass().getName().equals(pclass.getEntityName()))
            {
                return true;
            }
        }
        
        return false;
    }
    
    public static boolean isResourceInCriteriaState(Resource resource) throws Exception
    {
        // The check is a string equality against RESOURCE_CRITERIA, and a null state counts as
        // not in that state.
        if(resource.getResourceState()!=null && resource.getResourceState().equals(Resource.RESOURCE_CRITERIA))
        {
            return true;
        }
        
        return false;
    }
    
    // Resources that are Saveable, mapped and not in the criteria state stay in the caller's list.
    // All others are removed from it by removeAll, which compares with equals, and are returned so
    // they can be put back later.
    private static List<Resource> removeNonSaveables(List<Resource> resources) throws Exception
    {
        if(resources == null)
        {
            throw new NullPointerException("resources cannot be null");
        }
        
        List<Resource> nonSaveables = new ArrayList<Resource>();
        for(Resource resource : resources)
        {
            if((resource instanceof Saveable) && isObjectManagedByHibernate(resource) && !isResourceInCriteriaState(resource))
            {
                
            } 
            else 
            {
                nonSaveables.add(resource);
            }
        }
        
        resources.removeAll(nonSaveables);
        
        return nonSaveables;
    }
    
    // Applies the same test as removeNonSaveables, but leaves the list as it is and only evicts
    // the failing resources from the session. That keeps them out of the next flush. Any error is
    // replaced with a fixed message, so its cause appears only in the log.
    public static void removeNonSaveablesFromSession(List<Resource> resources) throws Exception
    {
        Session session = null;
        List<Resource> nonSaveables = new ArrayList<Resource>();
        try
        {
            session = getSession();

            for(Resource resource : resources)
            {
                if((resource instanceof Saveable) && isObjectManagedByHibernate(resource) && !isResourceInCriteriaState(resource))
                {
                    
                } 
                else 
                {
                    nonSaveables.add(resource);
                }
            }
            
            for(Resource res : nonSaveables)
            {
                session.evict(res);
            }            
        }
        catch(Exception e)
        {
            LogMe.logMe(LogMe.LOG_LEVEL_ERROR, e);
            throw new Exception("error while removing nonsaveables from the session");
        }
        catch(Throwable ex)
        {
            LogMe.logMe(LogMe.LOG_LEVEL_ERROR, ex);
            throw new Exception("error while removing nonsaveables from the session");
        } 
      
    }
    
    // Adds the resources back into the packed-resource set of an APIRequest or APIResponse. Any
    // other object type, or a null set, is left unchanged, and the set ignores resources it
    // already holds.
    private static void reinsertNonSaveables(Object object,List<Resource> nonSaveables) throws Exception
    {
        if(object == null)
        {
            throw new NullPointerException("object cannot be null");
        }
        else if(nonSaveables == null)
        {
            throw new NullPointerException("nonSaveables cannot be null");
        }
        
        Set<Resource> packedResources = null;
        
        if(object instanceof APIRequest)
        {
            packedResources = ((APIRequest)object).getPackedResources();
        }
        
        if(object instanceof APIResponse)
        {
            packedResources = ((APIResponse)object).getPackedResources();
        }
        
        if(packedResources != null)
        {
            packedResources.addAll(nonSaveables);
        }
    }

    public static <T extends Saveable> T merge(T entity) throws Exception 
    {
        if (entity == null) 
        {
            throw new Exception("entity cannot be null");
        } 
        
        T toReturn = null;
        try 
        {
            Session session = getSession();
            // merge copies the entity's state onto the session's persistent instance and returns
            // that instance. The argument stays detached, so callers must use the returned value.
            toReturn = (T) session.merge(entity);
        } 
        catch (HibernateException e) 
        {
            LogMe.logMe(LogMe.LOG_LEVEL_ERROR, e);
            throw new Exception(e);
        } 
        catch(Exception e)
        {
        	LogMe.logMe(LogMe.LOG_LEVEL_ERROR, e);
            throw new Exception(e);
        }
        catch (Throwable t) 
        {
            LogMe.logMe(LogMe.LOG_LEVEL_ERROR, t);
            throw new Exception(t);
        }
        
        return toReturn;
    }
    
    public static <T extends Saveable> void refresh(T entity) throws Exception 
    {
        if (entity == null) 
        {
            throw new Exception("entity cannot be null");
        } 
        
        try 
        {
            Session session = getSession();
            // Reloads the row and overwrites the entity's state, discarding any changes that have
            // not been flushed.
            session.refresh(entity);
        } 
        catch (HibernateException e) 
        {
            LogMe.logMe(LogMe.LOG_LEVEL_ERROR, e);
            throw new Exception(e);
        }
        catch(Throwable t) 
        {
            LogMe.logMe(LogMe.LOG_LEVEL_ERROR, t);
            throw new Exception(t);
        }
    }
    
    public static <T extends Saveable> T load(T entity) throws Exception 
    {
        if(entity == null) 
        {
            throw new Exception("object cannot be null");
        }
        
        // An entity without an id has no row to load, so it is returned as it is, without touching
        // the session.
        if(entity.getId() == null) 
        {
            return entity;
        }
        
        T toReturn = null;
        
        try 
        {
            Session session = getSession();
            // load may return an uninitialised proxy without querying. A missing row then only
            // shows up when the proxy is first accessed. A HibernateException here is logged and
            // the method returns null.
            toReturn = (T) session.load(entity.getClass(), entity.getId());
        } 
        catch (HibernateException e) 
        {
            LogMe.logMe(LogMe.LOG_LEVEL_ERROR, e);
        }
        catch (Throwable t) 
        {
            LogMe.logMe(LogMe.LOG_LEVEL_ERROR, t);
            throw new Exception(t);
        }
        
        return toReturn;
    }
    
    public static <T> T deepDeproxy(Object maybeProxy) throws Exception
    {
        // Returns its argument unchanged, cast to the type the caller expects. A type that does
        // not fit fails with a ClassCastException at the caller's assignment.
        return (T) maybeProxy;
    }
    
    public static void nullifyObjectProperties(Object object) throws Exception
    {
        if(object == null)
        {
            throw new Exception("object cannot be null");
        }
        
        // The descriptors include the read-only "class" property. Because it has no write method,
        // the check below skips it.
        for(PropertyDescriptor property : PropertyUtils.getPropertyDescriptors(object))
        {
            String name = property.getName();

            // The "owner" property is always kept.
            if("owner".equals(name))
            {
                continue;
            }
            
            if(property.getWriteMethod() != null)
            {
                try
                {
                    PropertyUtils.setProperty(object, name, null);
                }
                catch(Exception e) 
                {
                    // A property that cannot be set is only printed, and the loop goes on. This
                    // happens, for example, when null is passed to a primitive setter.
                    e.printStackTrace();
                }
            }
        }
    }
    
    public static <T extends Saveable> Boolean ifPresentInSession(T entity) throws Exception 
    {
        if(entity == null)
        {
            throw new NullPointerException("no entity");
        }
        Session session = getSession();
        // contains is true only for this exact instance. A different object with the same id
        // returns false.
        boolean value = session.contains(entity);
        return value;       
    }

    public static <T extends Saveable> T get(T entity) throws Exception 
    { 
        if(entity == null) 
        {
            throw new Exception("object cannot be null");
        }
        
        // As in load, an entity without an id comes back unchanged.
        if(entity.getId() == null) 
        {
            return entity;
        }
        
        T toReturn = null;
        
        try 
        {
            Session session = getSession();
            // Unlike load, this hits the database or session cache and returns null when no row
            // has that id. A HibernateException is logged and thrown, not taken for a missing row.
            toReturn = (T) session.get(entity.getClass(), entity.getId());
        } 
        catch (HibernateException e) 
        {
            LogMe.logMe(LogMe.LOG_LEVEL_ERROR, e);
            throw new Exception(e);
        }
        catch (Throwable t) 
        {
            LogMe.logMe(LogMe.LOG_LEVEL_ERROR, t);
            throw new Exception(t);
        }
        
        return toReturn;
    }
    
    public static List getListForSingleWindow() throws HibernateException, Exception
    {
        Session session = HibernateUtil.getSession();
        // HQL over the mapped entity named SingleWindow, returning every row without filter or
        // ordering.
        List list = session.createQuery("from SingleWindow").list();
        return list;
    }
    
    // Returns the rows of obj's class that belong to organization and have a hitTimeStamp strictly
    // below fetchLimit. obj supplies only the class. With fetchLimit 1000, a row stamped 999 is
    // included and one stamped 1000 is not. A failure inside the try is printed and the method
    // returns null.
    public static List<APIRequest> getRequestsToDelete(APIRequest obj,Long fetchLimit,Organization organization) throws Exception
    {
        List<APIRequest> resultList = null;
        // Runs outside the try, so a missing session on the thread throws to the caller instead of
        // being printed.
        Session session = getSession(); 
        try
        {
            session = getSession();
            Criteria criteria = session.createCriteria(obj.getClass());
            criteria.add(Restrictions.eq("organization", organization));
            criteria.add(Restrictions.lt("hitTimeStamp", fetchLimit));
            resultList = criteria.list();
        }
        catch (Exception ex)
        {        	 
        	 ex.printStackTrace();
             HibernateUtil.rollback(session);
           
        }
        finally
        {
            HibernateUtil.commit(session);  
        }
        return resultList;
    }
    
    // Works the same way as getRequestsToDelete, but filters on responseTimeStamp strictly below
    // fetchLimit. A failure inside the try is printed and null is returned.
    public static List<APIResponse> getResponsesToDelete(APIResponse obj,Long fetchLimit,Organization organization ) throws Exception
    {
        List<APIResponse> resultList = null;
        Session session = getSession(); 
        try
        {
            session = getSession();
            Criteria criteria = session.createCriteria(obj.getClass());
            criteria.add(Restrictions.eq("organization", organization));
            criteria.add(Restrictions.lt("responseTimeStamp",fetchLimit));
            resultList = criteria.list();
           
        }
        catch (Exception ex)
        {	
       	 ex.printStackTrace();
         HibernateUtil.rollback(session);
        }
        finally
        {
            HibernateUtil.commit(session);  
        }
        return resultList;
    }
}
