// Stand-in for an outside sign-in service: it checks the accounts it is given.
package external.signin

class SignInService {
    class Account(val login: String, val password: String, val email: String)

    private val accounts = mutableListOf<Account>()

    fun add(account: Account) = accounts.add(account)

    fun signIn(login: String, password: String) = accounts.find { it.login == login && it.password == password }
}
