/*
 * Runs each test once for each LIKE plugin against one shared H2 database. Each query gets a fresh
 * MyBatis configuration, so the enableEscape value of that call applies. Results are compared as
 * person names in id order.
 */
package com.garnedor.hussar.support.secure.riskprotect.interceptor;

import static org.assertj.core.api.Assertions.assertThat;

import com.baomidou.mybatisplus.core.MybatisConfiguration;
import com.baomidou.mybatisplus.core.MybatisSqlSessionFactoryBuilder;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.garnedor.hussar.example.Person;
import com.garnedor.hussar.example.PersonMapper;
import com.garnedor.hussar.support.secure.riskprotect.properties.SecureRiskProtectProperties;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;

/**
 * Both LIKE plugins on the example's H2 rows, each registered on a plain MyBatis configuration as a caller
 * registers it: HussarLikeEscapeInterceptor through its customizer, QueryUseLikeHandleInterceptor directly.
 */
class LikeEscapeTest {

    /**
     * generateUniqueName keeps this database from colliding with other embedded databases in the
     * JVM. schema.sql and data.sql run once, when the class loads.
     */
    private static final DataSource DATA_SOURCE = new EmbeddedDatabaseBuilder().generateUniqueName(true)
            .setType(EmbeddedDatabaseType.H2).addScripts("schema.sql", "data.sql").build();

    static Stream<Function<SecureRiskProtectProperties, Interceptor>> plugins() {
        // The customizer route: a MybatisPlusInterceptor receives whatever inner interceptors the
        // customizer adds.
        Function<SecureRiskProtectProperties, Interceptor> inner = properties -> {
            MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
            new LikeEscapeMybatisPlusInterceptorCustomizer(properties).customize(interceptor);
            return interceptor;
        };
        // QueryUseLikeHandleInterceptor is built directly from the properties.
        return Stream.of(inner, QueryUseLikeHandleInterceptor::new);
    }

    @ParameterizedTest
    @MethodSource("plugins")
    void wildcardsInLikeValuesMatchLiterally(Function<SecureRiskProtectProperties, Interceptor> plugin) {
        // With escaping on, %0%_% must find the literal text 0%_, so only 10%_off matches. om has
        // no wildcard and finds Tom unchanged.
        assertThat(names(plugin, true, new QueryWrapper<Person>().like("name", "0%_"))).containsExactly("10%_off");
        assertThat(names(plugin, true, new QueryWrapper<Person>().like("name", "om"))).containsExactly("Tom");
    }

    @ParameterizedTest
    @MethodSource("plugins")
    void wildcardsStayWildcardsWhenEscapeIsOff(Function<SecureRiskProtectProperties, Interceptor> plugin) {
        // With escaping off, % and _ act as wildcards, so %0%_% also matches 100 pct: a 0 followed
        // later by at least one character.
        assertThat(names(plugin, false, new QueryWrapper<Person>().like("name", "0%_")))
                .containsExactly("10%_off", "100 pct");
    }

    @ParameterizedTest
    @MethodSource("plugins")
    void everyLikeConditionOfOneWrapperIsEscaped(Function<SecureRiskProtectProperties, Interceptor> plugin) {
        // Both OR branches are escaped, not only the first: 0% finds only 10%_off, and a_ finds
        // only a_b.
        QueryWrapper<Person> wrapper = new QueryWrapper<Person>().like("name", "0%").or().like("name", "a_");
        assertThat(names(plugin, true, wrapper)).containsExactly("10%_off", "a_b");
        // The second branch is escaped even when the first has no wildcard.
        wrapper = new QueryWrapper<Person>().like("name", "om").or().like("name", "a_");
        assertThat(names(plugin, true, wrapper)).containsExactly("Tom", "a_b");
    }

    @ParameterizedTest
    @MethodSource("plugins")
    void valuesNotWrappedInPercentOrAlreadyEscapedAreLeftAlone(Function<SecureRiskProtectProperties, Interceptor> plugin) {
        // likeRight appends % only at the end. 10% is therefore not wrapped on both sides, keeps
        // its wildcard, and also matches 100 pct.
        assertThat(names(plugin, true, new QueryWrapper<Person>().likeRight("name", "10%")))
                .containsExactly("10%_off", "100 pct");
        // H2 escapes with a backslash by default, so a value escaped that way still finds its row
        assertThat(names(plugin, true, new QueryWrapper<Person>().like("name", "0\\%"))).containsExactly("10%_off");
    }

    /**
     * Each call registers a plugin built from this call's properties, plus the mapper, on the
     * shared data source.
     */
    private static List<String> names(Function<SecureRiskProtectProperties, Interceptor> plugin, boolean enableEscape,
                                      QueryWrapper<Person> wrapper) {
        SecureRiskProtectProperties properties = new SecureRiskProtectProperties();
        properties.setEnableEscape(enableEscape);
        MybatisConfiguration configuration = new MybatisConfiguration(
                new Environment("test", new JdbcTransactionFactory(), DATA_SOURCE));
        configuration.addInterceptor(plugin.apply(properties));
        configuration.addMapper(PersonMapper.class);
        // The session only reads, and try-with-resources closes it.
        try (SqlSession session = new MybatisSqlSessionFactoryBuilder().build(configuration).openSession()) {
            // orderByAsc("id") fixes the row order that containsExactly compares against.
            return session.getMapper(PersonMapper.class).search(wrapper.orderByAsc("id")).stream()
                    .map(Person::getName).collect(Collectors.toList());
        }
    }
}
