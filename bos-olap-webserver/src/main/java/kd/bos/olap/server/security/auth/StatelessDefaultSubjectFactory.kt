/*
 * Builds Shiro web subjects with session creation disabled on the context, then lets the standard
 * web factory construct them.
 */
package kd.bos.olap.server.security.auth

import org.apache.shiro.subject.Subject
import org.apache.shiro.subject.SubjectContext
import org.apache.shiro.web.mgt.DefaultWebSubjectFactory

class StatelessDefaultSubjectFactory :DefaultWebSubjectFactory(){
    override fun createSubject(context: SubjectContext): Subject? {
        // 不创建session
        context.isSessionCreationEnabled = false
        // The flag is set before delegating so the parent factory builds the subject from the
        // already-changed context.
        return super.createSubject(context)
    }
}
