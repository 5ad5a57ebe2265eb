/*
 * Test controller that the example tests call, so that each response shows what the library did to
 * the input. /echo returns a query parameter or a JSON body as it arrives. /users runs a LIKE
 * search on person names. /exception/500 is the route that XssFilter forwards blocked requests to.
 */
package com.garnedor.hussar.example;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ExampleController {

    private final PersonMapper personMapper;

    public ExampleController(PersonMapper personMapper) {
        this.personMapper = personMapper;
    }

    @GetMapping("/echo")
    public String echo(@RequestParam String text) {
        return text;
    }

    @PostMapping("/echo")
    public Map<String, Object> echo(@RequestBody Map<String, Object> body) {
        return body;
    }

    /**
     * The error route that XssFilter forwards blacklisted requests to; a forward keeps the request's method, so
     * this mapping names none.
     */
    @RequestMapping("/exception/500")
    public ResponseEntity<String> error() {
        return ResponseEntity.status(500).body("request blocked");
    }

    @GetMapping("/users")
    public List<Person> users(@RequestParam String name) {
        // like() wraps the name in % on both sides, which is the shape the LIKE escaping acts on.
        return personMapper.selectList(new QueryWrapper<Person>().like("name", name));
    }
}
